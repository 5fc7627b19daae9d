package net.zalsarix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The shared part of the calls to the publisher's form service. The service answers JSON with
 * "success"; an answer that is not a success, or that can't be analysed, ends in onFailure.
 */
public abstract class Backend {
    /**
     * One client for all calls, so they share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected final Context context;

    /**
     * Both methods are called on the main thread.
     */
    public interface BackendCallback {
        void onResponse(Call call, Response rawResponse, Object analyzedResponse);

        void onFailure(Call call, Exception e);
    }

    protected Backend(Context context) {
        this.context = context;
    }

    /**
     * Enqueues the request and returns its Call, so that it can be cancelled.
     */
    protected Call call(Request request, final BackendCallback callback) {
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(final Call call, final Response response) {
                final Object analyzedResponse;
                try {
                    // This runs on an OkHttp background thread. string() uses up the body, so the
                    // rawResponse given to onResponse can't be read again. A body that is not JSON
                    // ends in onFailure.
                    JSONObject json = new JSONObject(response.body().string());
                    // An HTTP error status or "success": false becomes an exception carrying the
                    // status and body.
                    if (!response.isSuccessful() || !json.getBoolean("success")) {
                        throw new IOException("Unsuccessful response: " + response.code() + " " + json);
                    }
                    analyzedResponse = analyzeResponse(json);
                } catch (Exception e) {
                    deliverFailure(call, e);
                    return;
                }

                // Posted so that onResponse runs on the main thread and may touch views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(call, response, analyzedResponse);
                    }
                });
            }

            private void deliverFailure(final Call call, final Exception e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(call, e);
            }
        });
        return call;
    }

    /**
     * Runs on the OkHttp thread; any exception it throws ends in onFailure.
     */
    protected abstract Object analyzeResponse(JSONObject response) throws Exception;
}
