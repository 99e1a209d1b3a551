// Stand-in for Adjust's attribution server, which is not rebuilt: a plain HTTPS server on this machine that the
// Adjust SDK is pointed at (AdjustTestOptions.baseUrl). It records each package the SDK sends and answers it as
// handled. It knows no short links, so a click's deep link resolves to itself, as the real server passes through
// every link that it did not shorten.
package standin;

import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public final class AttributionServer {
    private final HttpsServer server;
    /** Each package received: its path, then its form body decoded. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public AttributionServer() throws IOException {
        server = Tls.serve(0, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            String form = body.isEmpty() && query != null ? query : body;
            received.add(exchange.getRequestURI().getPath() + " " + URLDecoder.decode(form, "UTF-8"));
            JSONObject reply = new JSONObject();
            try {
                reply.put("message", "handled");
                for (String pair : form.split("&")) {
                    if (pair.startsWith("deeplink=")) {
                        reply.put("resolved_click_url", URLDecoder.decode(pair.substring(9), "UTF-8"));
                    }
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            Http.reply(exchange, 200, reply.toString());
        });
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
