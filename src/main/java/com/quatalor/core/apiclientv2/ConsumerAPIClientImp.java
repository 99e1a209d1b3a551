/*
 * Posts a JSON payload to an endpoint's URL through a shared OkHttp client, reads and parses the
 * answer on OkHttp's thread, and hands the outcome to the main looper. The listener hears progress
 * start at once on the caller's thread, later the progress end and then either data or an error; a
 * per-call listener replaces the constructor's one.
 */
package com.quatalor.core.apiclientv2;

import android.os.Handler;
import android.os.Looper;

import com.quatalor.core.model.ModelBase;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON to the consumer API and hands the parsed answer, or the failure, to the listener on the main thread.
 */
public class ConsumerAPIClientImp {
    /** Reads a successful answer; throws ConsumerClientException for one the caller must treat as an error. */
    public interface Parser {
        ModelBase parse(JSONObject json) throws JSONException, ConsumerClientException;
    }

    /**
     * Static, so every instance shares one client and its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final ConsumerAPIClientListener defaultListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ConsumerAPIClientImp(ConsumerAPIClientListener listener) {
        this.defaultListener = listener;
    }

    public void post(final int requestCode, final APIEndpoint endpoint, String stageName, JSONObject payload,
            ConsumerAPIClientListener listener, final Parser parser) {
        final ConsumerAPIClientListener target = listener != null ? listener : defaultListener;
        target.onConsumerAPICallProgressStart(requestCode, stageName);
        Request request = new Request.Builder().url(endpoint.url())
            .post(RequestBody.create(payload.toString(), MediaType.get("application/json"))).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No HTTP answer came, so the error carries code 0 and no response is passed on.
                deliver(target, requestCode, endpoint, null, null, new ConsumerClientException(0, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read before the status check so a failing answer's body can become the error
                // message.
                String body = response.body() != null ? response.body().string() : "";
                ConsumerAPIResponse answer = new ConsumerAPIResponse(response.code(), body);
                try {
                    // A non-2xx status jumps to the ConsumerClientException handler: a 500 with
                    // body "oops" reaches onConsumerAPIError with code 500 and message "oops".
                    if (!response.isSuccessful()) throw new ConsumerClientException(response.code(), body);
                    deliver(target, requestCode, endpoint, answer, parser.parse(new JSONObject(body)), null);
                } catch (JSONException e) {
                    // Malformed JSON, from the body or the parser, keeps the HTTP status but
                    // carries the parse message.
                    deliver(target, requestCode, endpoint, answer, null, new ConsumerClientException(response.code(), e.getMessage()));
                } catch (ConsumerClientException e) {
                    deliver(target, requestCode, endpoint, answer, null, e);
                }
            }
        });
    }

    private void deliver(final ConsumerAPIClientListener listener, final int requestCode, final APIEndpoint endpoint,
            final ConsumerAPIResponse response, final ModelBase model, final ConsumerClientException error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // When this returns false the whole outcome is dropped, the progress end included,
                // so nothing more is reported.
                if (!listener.onBeforeAPICallback()) return;
                listener.onConsumerAPICallProgressEnd(requestCode, response);
                if (error != null) listener.onConsumerAPIError(requestCode, endpoint, error);
                else listener.onConsumerAPIData(requestCode, endpoint, model);
            }
        });
    }
}
