/*
 * Keeps one store per application context behind a synchronized getter; a call with another
 * application context replaces it, dropping the loaded values and unlock state.
 */
package net.nordedex;

import android.content.Context;

public final class ProfileStore_ extends ProfileStore {
    private static ProfileStore_ instance;

    private ProfileStore_(Context context) {
        super(context);
    }

    public static synchronized ProfileStore_ getInstance_(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ProfileStore_(context.getApplicationContext());
        }
        return instance;
    }
}
