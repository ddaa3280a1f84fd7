package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * An OkHttp callback that gets the failure or the wrapped response without the call.
 */
public interface HttpCallback extends Callback {
    void onFailure(IOException error);

    void onResponse(HttpResponse response) throws IOException;

    @Override
    default void onFailure(Call call, IOException error) {
        onFailure(error);
    }

    @Override
    default void onResponse(Call call, Response response) throws IOException {
        onResponse(new HttpResponse(response));
    }
}
