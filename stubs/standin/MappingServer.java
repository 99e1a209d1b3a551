// Stand-in for the autofill SDK's mapping service (a vendor server that can't be had): HTTP on this machine's
// loopback, pointed at by the system property quatalor.mapping.endpoint. A POST of
// {devKey, secretKey, fields:[{id, name, type, autocomplete, placeholder}]} is answered with
// {fields:[{id, name, path}]}: each field mapped to a profile path by its autocomplete token, then by the words of
// its name, id, placeholder and type; path null where nothing matches. Missing keys are refused (401).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MappingServer {
    /** Word (or autocomplete token) -> profile path; the first rule that matches wins. */
    private static final String[][] RULES = {
        {"given-name", "PersonalDetails.FirstName"}, {"first", "PersonalDetails.FirstName"},
        {"additional-name", "PersonalDetails.MiddleName"}, {"middle", "PersonalDetails.MiddleName"},
        {"family-name", "PersonalDetails.LastName"}, {"last", "PersonalDetails.LastName"},
        {"surname", "PersonalDetails.LastName"},
        {"email", "ContactDetails.Emails.Email.Address"},
        {"tel", "ContactDetails.CellPhones.CellPhone.Number"}, {"phone", "ContactDetails.CellPhones.CellPhone.Number"},
        {"mobile", "ContactDetails.CellPhones.CellPhone.Number"},
        {"address-line1", "AddressDetails.PostalAddress.AddressLine1"}, {"street", "AddressDetails.PostalAddress.AddressLine1"},
        {"address", "AddressDetails.PostalAddress.AddressLine1"},
        {"address-level2", "AddressDetails.PostalAddress.Suburb"}, {"city", "AddressDetails.PostalAddress.Suburb"},
        {"postal-code", "AddressDetails.PostalAddress.Postcode"}, {"zip", "AddressDetails.PostalAddress.Postcode"},
        {"postcode", "AddressDetails.PostalAddress.Postcode"},
        {"country", "AddressDetails.PostalAddress.Country"},
        {"bday", "PersonalDetails.BirthDate"}, {"birth", "PersonalDetails.BirthDate"},
        {"name", "PersonalDetails.FullName"},
    };

    private final HttpServer server;

    /** Port 0: any free port. */
    public MappingServer(int port) throws IOException {
        server = Http.serve(port, exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                Http.reply(exchange, 400, "{\"error\":\"bad request\"}");
            }
        });
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v5/mappings";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (request.optString("devKey").isEmpty() || request.optString("secretKey").isEmpty()) {
            Http.reply(exchange, 401, "{\"error\":\"unknown developer key\"}");
            return;
        }
        JSONArray fields = request.getJSONArray("fields");
        JSONArray mapped = new JSONArray();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String path = pathOf(field);
            mapped.put(new JSONObject().put("id", field.optString("id")).put("name", field.optString("name"))
                .put("path", path == null ? JSONObject.NULL : path));
        }
        Http.reply(exchange, 200, new JSONObject().put("fields", mapped).toString());
    }

    private static String pathOf(JSONObject field) {
        if (field.optString("type").matches("(?i)hidden|submit|button|password")) return null;
        String autocomplete = field.optString("autocomplete").toLowerCase(Locale.ROOT).trim();
        for (String[] rule : RULES) {
            if (autocomplete.equals(rule[0])) return rule[1];
        }
        String words = " " + (field.optString("name") + " " + field.optString("id") + " " + field.optString("placeholder")
            + " " + field.optString("type")).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]+|(?<=[a-z])(?=[0-9])", " ") + " ";
        for (String[] rule : RULES) {
            if (words.contains(" " + rule[0] + " ") || words.contains(" " + rule[0])) return rule[1];
        }
        return null;
    }
}
