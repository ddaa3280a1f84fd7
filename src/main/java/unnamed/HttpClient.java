package unnamed;

import okhttp3.OkHttpClient;

/**
 * OkHttp's client; the second constructor takes its settings from an HttpClientConfig.
 */
public class HttpClient extends OkHttpClient {
    public HttpClient() {
        super();
    }

    public HttpClient(HttpClientConfig config) {
        super(config.toBuilder());
    }
}
