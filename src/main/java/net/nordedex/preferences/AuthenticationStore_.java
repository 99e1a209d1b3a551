/*
 * Each call builds a fresh store over the application context; instances share state only through
 * the same preferences file.
 */
package net.nordedex.preferences;

import android.content.Context;

public final class AuthenticationStore_ extends AuthenticationStore {
    private AuthenticationStore_(Context context) {
        super(context);
    }

    public static AuthenticationStore_ getInstance_(Context context) {
        return new AuthenticationStore_(context.getApplicationContext());
    }
}
