package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

/**
 * One OkHttp call of a request on a client.
 */
public final class HttpCall {
    public final Call call;

    public HttpCall(OkHttpClient client, HttpRequest request) {
        this.call = client.newCall(request.request);
    }

    /** Runs the request on this thread; the caller closes the response. */
    public HttpResponse execute() throws IOException {
        return new HttpResponse(call.execute());
    }

    /** Runs the request on OkHttp's dispatcher threads and reports to callback there. */
    public void enqueue(Callback callback) {
        call.enqueue(callback);
    }
}
