package unnamed;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * OkHttp's request builder with setter-style names for the URL and the method.
 */
public class RequestBuilder extends Request.Builder {
    public void setUrl(String url) {
        url(url);
    }

    public void setMethod(String method, RequestBody body) {
        method(method, body);
    }
}
