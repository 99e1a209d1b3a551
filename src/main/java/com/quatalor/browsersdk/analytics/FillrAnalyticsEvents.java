package com.quatalor.browsersdk.analytics;

/**
 * Analytics events of the autofill SDK, each with its screen, category and action.
 */
public enum FillrAnalyticsEvents {
    FillrChipTapped("Autofill Chip", "Autofill", "Chip Tapped");

    private final String screen;
    private final String category;
    private final String action;

    FillrAnalyticsEvents(String screen, String category, String action) {
        this.screen = screen;
        this.category = category;
        this.action = action;
    }

    public String getScreen() {
        return screen;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }
}
