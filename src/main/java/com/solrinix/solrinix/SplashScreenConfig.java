/*
 * Holds the process-wide keep-splash flag that SplashScreenBridgeModule.hide clears. getInstance
 * lazily creates the single instance under a lock, and the volatile flag starts true, so a write
 * on one thread is seen by reads on others.
 */
package com.solrinix.solrinix;

public class SplashScreenConfig {
    private static SplashScreenConfig instance;
    private volatile boolean keepSplashOnScreen = true;

    private SplashScreenConfig() {}

    public static synchronized SplashScreenConfig getInstance() {
        if (instance == null) {
            instance = new SplashScreenConfig();
        }
        return instance;
    }

    public boolean isKeepSplashOnScreen() {
        return keepSplashOnScreen;
    }

    public void setKeepSplashOnScreen(boolean keep) {
        this.keepSplashOnScreen = keep;
    }
}
