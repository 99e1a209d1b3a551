// Stand-in for the card form's gateway and tokenization servers, which can't be had: HTTPS on this machine that
// does their work. The gateway issues one tokenization key per integration key
// (GET /integrated/getTokenizationKey/<integration key>); the tokenizer takes a card posted as a form
// (POST /v1/<tokenization key>/tokenize/creditcard), checks it (known key, Luhn, expiry, CVC) and answers a fresh
// token with a fingerprint derived from the card number, or success false with the reason.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public final class TokenizationServer {
    private static final String KEY_PATH = "/integrated/getTokenizationKey/";
    private final HttpsServer server;
    private final Map<String, String> keysByIntegration = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The card form builds "https://" + host with no port, so the runs serve this on port 443. */
    public TokenizationServer(int port) throws IOException {
        server = Tls.serve(port, exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getRawPath();
        String[] parts = path.split("/");
        if (exchange.getRequestMethod().equals("GET") && path.startsWith(KEY_PATH)) {
            String integrationKey = URLDecoder.decode(path.substring(KEY_PATH.length()), "UTF-8");
            if (integrationKey.isBlank()) {
                Http.reply(exchange, 404, new JSONObject().put("success", false).put("error", "unknown integration key").toString());
                return;
            }
            String key = keysByIntegration.computeIfAbsent(integrationKey, k -> "tk_" + hex(randomBytes(12)));
            Http.reply(exchange, 200, new JSONObject().put("success", true).put("tokenizationKey", key).toString());
        } else if (exchange.getRequestMethod().equals("POST") && parts.length == 5 && parts[1].equals("v1")
                && path.endsWith("/tokenize/creditcard")) {
            String key = URLDecoder.decode(parts[2], "UTF-8");
            if (!keysByIntegration.containsValue(key)) {
                Http.reply(exchange, 401, new JSONObject().put("success", false).put("error", "invalid tokenization key").toString());
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String pan = form.getOrDefault("pan", "").replaceAll("\\s", "");
            String problem = check(pan, form.getOrDefault("month", ""), form.getOrDefault("year", ""),
                form.getOrDefault("cvv", ""));
            if (problem != null) {
                Http.reply(exchange, 200, new JSONObject().put("success", false).put("error", problem).toString());
                return;
            }
            Http.reply(exchange, 200, new JSONObject().put("success", true)
                .put("token", "tok_" + hex(randomBytes(16)))
                .put("fingerprint", hex(sha256(pan)).substring(0, 32)).toString());
        } else {
            Http.reply(exchange, 404, new JSONObject().put("success", false).put("error", "not found").toString());
        }
    }

    private static String check(String pan, String month, String year, String cvv) {
        if (!pan.matches("\\d{12,19}") || !luhn(pan)) return "invalid_pan";
        if (!month.matches("\\d{1,2}") || !year.matches("\\d{2}|\\d{4}")) return "invalid_expiration_date";
        int monthValue = Integer.parseInt(month);
        int yearValue = Integer.parseInt(year) + (year.length() == 2 ? 2000 : 0);
        if (monthValue < 1 || monthValue > 12 || YearMonth.of(yearValue, monthValue).isBefore(YearMonth.now())) {
            return "invalid_expiration_date";
        }
        if (!cvv.matches("\\d{3,4}")) return "invalid_cvv";
        return null;
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
