package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Settings for an HttpClient, with OkHttp's defaults: redirects followed, 10 s connect, read and
 * write timeouts (in ms, 0 meaning none).
 */
public final class HttpClientConfig {
    public boolean followRedirects = true;
    public int connectTimeout = 10_000;
    public int readTimeout = 10_000;
    public int writeTimeout = 10_000;

    OkHttpClient.Builder toBuilder() {
        return new OkHttpClient.Builder()
                .followRedirects(followRedirects)
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
    }
}
