// Stand-in for the autofill SDK vendor's analytics endpoint and schema CDN (vendor servers that can't be had):
// HTTP on this machine's loopback. POST /v1/events records the posted analytics batch; GET of the schema path
// answers the profile schema (an XSD) with its ETag, or 304 when the client already holds that ETag. The SDK reads
// the system properties quatalor.analytics.endpoint and quatalor.schema.endpoint.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutofillVendorServer {
    public static final String SCHEMA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" version=\"5.0\">\n"
        + "  <xs:element name=\"PersonalDetails\"><xs:complexType><xs:sequence>\n"
        + "    <xs:element name=\"FirstName\" type=\"xs:string\"/><xs:element name=\"LastName\" type=\"xs:string\"/>\n"
        + "  </xs:sequence></xs:complexType></xs:element>\n"
        + "</xs:schema>\n";
    public static final String SCHEMA_ETAG = "\"schema-5.0\"";

    /** Each analytics batch as posted: {devKey, package, clientId, events:[...]}. */
    public final List<JSONObject> analytics = new CopyOnWriteArrayList<>();
    /** The body served for the schema path, under SCHEMA_ETAG. */
    public volatile String schema = SCHEMA;
    private final HttpServer server;

    public AutofillVendorServer(int port) throws IOException {
        server = Http.serve(port, this::handle);
    }

    public String analyticsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/events";
    }

    public String schemaUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v5/fillr-schema.xsd.gz";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/v1/events")) {
            try {
                analytics.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                Http.reply(exchange, 200, "{\"status\":\"ok\"}");
            } catch (JSONException e) {
                Http.reply(exchange, 400, "{\"error\":\"bad batch\"}");
            }
        } else if (path.equals("/v5/fillr-schema.xsd.gz")) {
            exchange.getResponseHeaders().add("ETag", SCHEMA_ETAG);
            if (SCHEMA_ETAG.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            byte[] body = schema.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            Http.reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }
}
