/*
 * Batches analytics events per developer key and package, and posts them as one JSON body through
 * OkHttp. sendEvent serialises an event into the shared pending list and tries a flush at once.
 * flushEvents takes the whole list under its lock, empties it and sends it asynchronously; requeue
 * puts the batch back when the call fails or the answer is not successful. getInstance hands out
 * one instance per key and package pair.
 */
package com.quatalor.analytics;

import android.content.Context;

import com.fullstory.FS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The autofill SDK's analytics: events of one developer key and package, queued and posted to the analytics
 * endpoint (the system property quatalor.analytics.endpoint points it elsewhere, e.g. at a local stand-in).
 * Without a developer key, or while tracking is disabled, nothing is sent.
 */
public class FillrAnalyticsService {
    public static final String ENDPOINT_PROPERTY = "quatalor.analytics.endpoint";
    private static final String DEFAULT_ENDPOINT = "https://analytics.vendor.example/v1/events";
    private static final String TAG = "FillrAnalytics";
    /**
     * Keyed by "devKey/packageName" with the package given at creation, so a later setPackageName
     * does not move the instance to another key.
     */
    private static final Map<String, FillrAnalyticsService> instances = new HashMap<>();
    private static final OkHttpClient client = new OkHttpClient();

    private final String devKey;
    private String packageName;
    private String clientId;
    private boolean trackingDisabled;
    /**
     * Guarded by its own monitor: every read and write of the list happens inside synchronized
     * (pending).
     */
    private final List<JSONObject> pending = new ArrayList<>();

    private FillrAnalyticsService(String devKey, String packageName) {
        this.devKey = devKey;
        this.packageName = packageName;
    }

    public static synchronized FillrAnalyticsService getInstance(String devKey, String packageName) {
        // A null key or package becomes the text "null"; for example, (null, "a.b") gives
        // "null/a.b".
        String key = devKey + "/" + packageName;
        FillrAnalyticsService service = instances.get(key);
        if (service == null) {
            service = new FillrAnalyticsService(devKey, packageName);
            instances.put(key, service);
        }
        return service;
    }

    public void setTrackingDisabled(boolean disabled) {
        trackingDisabled = disabled;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setClientID(String clientId) {
        this.clientId = clientId;
    }

    public void sendEvent(Context context, AnalyticsEvent event) {
        // Events that arrive while tracking is disabled are dropped, not kept for later.
        if (devKey == null || trackingDisabled) return;
        try {
            synchronized (pending) {
                pending.add(event.toJson());
            }
        } catch (JSONException e) {
            FS.log_e(TAG, "event not queued", e);
        }
        // Flushes even when serialisation failed, so events requeued earlier still get another
        // attempt.
        flushEvents(context);
    }

    /** Posts the queued events; they are dropped once the endpoint has them, kept when it fails. */
    public void flushEvents(Context context) {
        final JSONArray events;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            // Copying into a JSONArray before clearing lets the network call run outside the lock
            // while new events keep queueing.
            events = new JSONArray(pending);
            pending.clear();
        }
        try {
            JSONObject body = new JSONObject().put("devKey", devKey).put("package", packageName).put("clientId", clientId)
                .put("events", events);
            // The property is read on every flush, so a change takes effect from the next batch.
            Request request = new Request.Builder().url(System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT))
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    requeue(events);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Any non-2xx answer counts as a failure; the response is closed in both
                    // cases.
                    if (!response.isSuccessful()) requeue(events);
                    response.close();
                }
            });
        } catch (JSONException e) {
            FS.log_e(TAG, "events not sent", e);
        }
    }

    private void requeue(JSONArray events) {
        synchronized (pending) {
            // Requeued events go after any that arrived in the meantime, so their order across
            // batches is not kept.
            for (int i = 0; i < events.length(); i++) pending.add(events.optJSONObject(i));
        }
    }
}
