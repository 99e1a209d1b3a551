/*
 * Holds one event's fields, set by the constructor or the setters, and serialises them to JSON for
 * the analytics service to queue.
 */
package com.quatalor.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: where it happened (screen), what kind (category, action), and details.
 */
public class AnalyticsEvent {
    private String screen;
    private String category;
    private String action;
    private String label;
    /**
     * Sent under the key sdkVersion, not embeddedSdkVersion.
     */
    private String embeddedSdkVersion;

    /**
     * Leaves every field null for the setters to fill in later.
     */
    public AnalyticsEvent() {
    }

    public AnalyticsEvent(String screen, String category, String action) {
        this.screen = screen;
        this.category = category;
        this.action = action;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEmbeddedSdkVersion(String embeddedSdkVersion) {
        this.embeddedSdkVersion = embeddedSdkVersion;
    }

    /**
     * Package-private, so only the analytics package serialises events. org.json's put with a null
     * value removes the key, so unset fields are left out of the object rather than written as
     * null.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("screen", screen).put("category", category).put("action", action)
            .put("label", label).put("sdkVersion", embeddedSdkVersion);
    }
}
