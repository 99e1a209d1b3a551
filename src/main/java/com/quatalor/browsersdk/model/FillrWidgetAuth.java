package com.quatalor.browsersdk.model;

/**
 * Credentials of the SDK's web widget.
 */
public class FillrWidgetAuth {
    private final String user;
    private final String password;

    public FillrWidgetAuth(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
