package unnamed;

import okhttp3.Request;

/**
 * The OkHttp request a RequestBuilder builds.
 */
public final class HttpRequest {
    public final Request request;

    public HttpRequest(RequestBuilder builder) {
        this.request = builder.build();
    }
}
