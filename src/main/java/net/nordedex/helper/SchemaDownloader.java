/*
 * Downloads a schema over HTTP into app-private storage and reports from the status and body
 * whether another attempt is needed. performDownload sends a conditional GET using the ETag kept
 * in AuthenticationStore. It writes the body, gunzipped if needed, to the named file, then rereads
 * that file looking for the closing schema tag. The ETag is saved back only after that check
 * passes. getLanguage separately picks a language code from resources and the default locale.
 */
package net.nordedex.helper;

import android.content.Context;
import android.content.res.Resources;

import com.dynatrace.android.callback.Callback;
import com.quatalor.SchemaParseException;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.utilities.ConnectionUtil;
import com.fullstory.FS;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import net.nordedex.DLog;
import net.nordedex.preferences.AuthenticationStore;

public class SchemaDownloader {

    /**
     * The schema_language string resource is used first. Only when that yields null does the code
     * fall back to "in" for a default locale whose country is IN, and otherwise to "en".
     */
    public static String getLanguage(Context context) {
        Resources res = context.getResources();
        String sLang = null;

        if (res != null) {
            sLang = res.getString(R.string.schema_language);
        }

        if (sLang == null && Locale.getDefault() != null && Locale.getDefault().getCountry().equalsIgnoreCase("IN")) {
            sLang = "in";
        }

        if (sLang == null) {
            sLang = "en";
        }

        return sLang;
    }

    public static boolean performDownload(Context context, AuthenticationStore authenticationStore, String schemaURL, String filename
    ) {
        // Uses a 60000 ms timeout for both connecting and reading.
        return performDownload(context, authenticationStore, schemaURL, filename, 60000);
    }

    /**
     * This is true only when an SDK instance exists and has its global TLS proxy enabled, and a
     * null instance takes the normal path.
     */
    private static boolean shouldBypassProxy() {
        Fillr sdk = Fillr.getInstance();
        return (sdk != null) && sdk.isGlobalTlsProxyEnabled();
    }

    /**
     * Returns false when offline, when a complete schema was written, or on 304. Returns true when
     * the body lacked the closing tag, on any other status, or when an exception was caught and
     * reported. An opened connection is disconnected in finally.
     */
    public static boolean performDownload(Context context, AuthenticationStore authenticationStore, String schemaURL, String filename, int timeoutMs
    ) {
        boolean ret = true;
        HttpURLConnection connection = null;

        try {

            if (ConnectionUtil.isConnected(context)) {
                URL sUrl = new URL(schemaURL);

                if (shouldBypassProxy()) {
                    URLConnection urlConnection = sUrl.openConnection(Proxy.NO_PROXY);
                    Callback.openConnection(urlConnection);
                    connection = (HttpURLConnection) urlConnection;
                } else {
                    // Only this path wraps the connection with FS, and the NO_PROXY path above
                    // does not.
                    URLConnection urlConnection = FS.urlconnection_wrapInstance(sUrl.openConnection());
                    Callback.openConnection(urlConnection);
                    connection = (HttpURLConnection) urlConnection;
                }

                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);

                connection.setRequestMethod("GET");
                // Redirects are not followed, so a 3xx answer goes to the non-200 branch and
                // yields true.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Encoding", "gzip");
                // A stored ETag makes the request conditional, so an unchanged schema comes back
                // as 304 with no body.
                if (authenticationStore.xsdETag() != null) {
                    connection.addRequestProperty("If-None-Match", authenticationStore.xsdETag());
                }
                connection.setUseCaches(false);

                int statusCode = Callback.getResponseCode(connection);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream in;
                    OutputStream fos;
                    InputStream is = Callback.getInputStream(connection);

                    String encoding = Callback.getHeaderField(connection, "Content-Encoding");
                    // The body is gunzipped only when the response header says gzip, since the
                    // server may ignore the offer.
                    boolean gzip = encoding != null && "gzip".equalsIgnoreCase(encoding);
                    InputStream sourceStream = is;
                    if (gzip) {
                        sourceStream = new GZIPInputStream(sourceStream);
                    }

                    in = new BufferedInputStream(sourceStream);
                    // The old copy is removed before the new body is streamed in 1024-byte chunks.
                    context.deleteFile(filename);
                    fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

                    byte[] data = new byte[1024];
                    int count;
                    while ((count = in.read(data)) != -1) {
                        fos.write(data, 0, count);
                    }

                    fos.flush();
                    fos.close();
                    in.close();
                    // When a trimmed line equals </xs:schema> in any case, the body counts as
                    // complete and reading stops.
                    boolean foundXmlSchemaEnd = false;
                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            context.openFileInput(filename
                            )));

                    while ((line = reader.readLine()) != null) {
                        if (line.trim().equalsIgnoreCase("</xs:schema>")) {
                            foundXmlSchemaEnd = true;
                            break;
                        }
                    }
                    reader.close();
                    if (foundXmlSchemaEnd) {
                        // The ETag is stored only for a complete body, so an incomplete one is
                        // downloaded again next time instead of answered with a 304.
                        authenticationStore.setXsdETag(Callback.getHeaderField(connection, "ETag"));
                        ret = false;
                    }
                } else {
                    // For example, a 304 gives false, the same as a fresh complete download, while
                    // a 404 or 500 gives true.
                    ret = statusCode != HttpURLConnection.HTTP_NOT_MODIFIED;
                }
            } else {
                ret = false;
            }
        } catch (MalformedURLException e) {
            ErrorReportHandler.reportException(e);
            DLog.d(context, e.toString());
        } catch (IOException e) {
            ErrorReportHandler.reportException(e);
            DLog.d(context, e.toString());
        } catch (SchemaParseException e) {
            ErrorReportHandler.reportException(e);
            DLog.e(context, "Couldn't parse schema", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return ret;
    }
}
