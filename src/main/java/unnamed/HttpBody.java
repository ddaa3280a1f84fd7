package unnamed;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * An OkHttp response body.
 */
public final class HttpBody {
    public final ResponseBody body;

    public HttpBody(ResponseBody body) {
        this.body = body;
    }

    /** The whole body as text, decoded with its charset (UTF-8 by default); reads it once. */
    public String string() throws IOException {
        return body.string();
    }
}
