/*
 * Provides a static initializeFlipper that accepts a context and an instance manager and does
 * nothing with them.
 */
package com.solrinix.solrinix;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    // No-op implementation
  }
}
