// Stand-in for Dynatrace's URLConnection instrumentation (com.dynatrace.android.callback.Callback), which no
// registry serves: each call passes straight through to the connection. openConnection only marks the connection
// for tracing (callers still set it up afterwards), so here it does nothing.
package com.dynatrace.android.callback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public final class Callback {
    private Callback() {}

    public static void openConnection(URLConnection connection) {}

    public static int getResponseCode(HttpURLConnection connection) throws IOException { return connection.getResponseCode(); }

    public static InputStream getInputStream(URLConnection connection) throws IOException { return connection.getInputStream(); }

    public static String getHeaderField(URLConnection connection, String name) { return connection.getHeaderField(name); }
}
