package com.quatalor.browsersdk;

/**
 * A step of the autofill screens that reacts to the Next button.
 */
public interface FillrSDKNavigationListener {
    void onNextPressed();
}
