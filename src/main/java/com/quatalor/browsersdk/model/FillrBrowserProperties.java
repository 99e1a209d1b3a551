/*
 * Holds two names fixed at construction and returns them unchanged through getters; nothing checks
 * them, so a null given stays null.
 */
package com.quatalor.browsersdk.model;

/**
 * The embedding browser's names, as shown by the SDK.
 */
public class FillrBrowserProperties {
    private final String browserName;
    private final String toolbarName;

    public FillrBrowserProperties(String browserName, String toolbarName) {
        this.browserName = browserName;
        this.toolbarName = toolbarName;
    }

    public String getBrowserName() {
        return browserName;
    }

    public String getToolbarName() {
        return toolbarName;
    }
}
