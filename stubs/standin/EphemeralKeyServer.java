// Stand-in for the app's backend endpoint that hands out Stripe ephemeral keys for push provisioning, which can't
// be had: HTTP on this machine's loopback. A POST with "Authorization: Bearer <token>" and {"apiVersion": v}
// gets {"key":{"rawJson": <ephemeral key JSON>}} for the issuing card of that token's holder; an unknown token is
// refused (401) and a body without apiVersion is a bad request (400).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EphemeralKeyServer {
    private final HttpServer server;
    /** Bearer token -> the holder's issuing card: {id, last4}. */
    private final Map<String, String[]> cards = new ConcurrentHashMap<>();

    /** Port 0: any free port. */
    public EphemeralKeyServer(int port) throws IOException {
        server = Http.serve(port, exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                Http.reply(exchange, 400, "{\"error\":\"bad request\"}");
            }
        });
    }

    /** Registers a card holder: their bearer token and issuing card. */
    public void addCard(String bearerToken, String cardId, String lastFour) {
        cards.put(bearerToken, new String[] {cardId, lastFour});
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ephemeral_keys";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] card = authorization == null || !authorization.startsWith("Bearer ") ? null
            : cards.get(authorization.substring(7));
        if (!exchange.getRequestMethod().equals("POST") || card == null) {
            Http.reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String apiVersion = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
            .getString("apiVersion");
        long now = System.currentTimeMillis() / 1000;
        JSONObject key = new JSONObject()
            .put("id", "ephkey_" + UUID.randomUUID().toString().replace("-", ""))
            .put("object", "ephemeral_key")
            .put("associated_objects", new JSONArray().put(new JSONObject()
                .put("id", card[0]).put("type", "issuing.card").put("last4", card[1])))
            .put("created", now)
            .put("expires", now + 3600)
            .put("livemode", false)
            .put("secret", "ek_test_" + UUID.randomUUID().toString().replace("-", ""))
            .put("api_version", apiVersion);
        Http.reply(exchange, 200, new JSONObject().put("key", new JSONObject().put("rawJson", key.toString())).toString());
    }
}
