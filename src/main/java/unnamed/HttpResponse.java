package unnamed;

import okhttp3.Response;

/**
 * An OkHttp response: status, body (null when there is none) and close.
 */
public final class HttpResponse {
    public final Response response;
    /** True for a 2xx status. */
    public final boolean successful;
    public final int code;
    public final HttpBody body;

    public HttpResponse(Response response) {
        this.response = response;
        this.successful = response.isSuccessful();
        this.code = response.code();
        this.body = response.body() == null ? null : new HttpBody(response.body());
    }

    public void close() {
        response.close();
    }
}
