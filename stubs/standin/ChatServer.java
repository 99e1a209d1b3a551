// Stand-in for the chat SDK's servers (the vendor's chat API and its PubNub realtime network, which can't be had):
// one HTTP/1.1 server on this machine's loopback for both. The REST side ({data: ...} frames, bearer tracking
// tokens) keeps customers, conversations, messages, attachments and settings in memory; the realtime side answers
// the PubNub calls the SDK makes (subscribe long-polls, publish, signal, history with message actions, channel
// groups, push registrations, time). An agent side (agentMessage, agentTyping, agentJoin, agentEnd) acts as the
// support team does, and setRealtimeDown drops the realtime connection as a lost network would.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one loopback HTTP server. Paths under /v1/ go to an in-memory REST imitation, except the
 * push, message-action and channel-registration paths; every other path goes to a PubNub
 * imitation. State is guarded by this object's monitor, and each publish calls notifyAll, which
 * wakes any subscribe long-poll waiting on that monitor.
 */
public final class ChatServer {
    public static final String CHANNEL_PREFIX = "conv-";
    /**
     * A subscribe that finds nothing new answers empty after ten seconds. PubNub holds an idle
     * subscribe for several minutes before it answers.
     */
    private static final long LONG_POLL_MS = 10_000;
    /** The custom attributes a conversation has; describing another one is refused. */
    private static final Set<String> CONVERSATION_ATTRIBUTES = Set.of("topic", "orderNumber", "priority");

    /** Org-wide chat settings, as the API returns them; tests change them. */
    public final JSONObject settings = new JSONObject();
    /** Business schedules by id ({id, timezone, hours:[{day, from, to}]}); tests add them. */
    public final Map<String, JSONObject> schedules = new HashMap<>();
    /** Assistants by id ({id, name, publicName, avatarUrl, messages}). */
    public final Map<String, JSONObject> assistants = new HashMap<>();
    /** The automations metadata answer ({data:[...]}). */
    public JSONObject automations = new JSONObject();
    /** Articles each conversation's customer clicked, and satisfaction responses, as received. */
    public final Map<String, JSONArray> kbDeflections = new HashMap<>();
    public final List<JSONObject> satisfactionResponses = new ArrayList<>();

    private final HttpServer server;
    private final Map<String, JSONObject> customersByToken = new HashMap<>();
    private final Map<String, JSONObject> conversations = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, List<JSONObject>> channels = new HashMap<>();
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final Map<String, Set<String>> pushRegistrations = new HashMap<>();
    private final Map<String, JSONObject> attachments = new HashMap<>();
    private final List<JSONObject> signals = new ArrayList<>();
    private long lastTimetoken;
    private boolean realtimeDown;

    public ChatServer(int port) throws IOException {
        put(settings, "enabled", true);
        put(settings, "showTypingIndicatorWeb", true);
        put(settings, "showTypingIndicatorCustomerWeb", true);
        users.put("agent-1", new JSONObject(Map.of("id", "agent-1", "displayName", "Alex")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException | IllegalArgumentException e) {
                Http.reply(exchange, 400, new JSONObject(Map.of("error", String.valueOf(e.getMessage()))).toString());
            } catch (Exception e) {
                Http.reply(exchange, 500, new JSONObject(Map.of("error", String.valueOf(e))).toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        setRealtimeDown(true);
        server.stop(0);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- agent side

    /** An agent's message in a conversation, published on its channel; returns the message id. */
    public synchronized String agentMessage(String conversationId, String text) {
        JSONObject message = message(conversationId, text, "out", "out", "agent-1", new JSONArray());
        publish(channel(conversationId), new JSONObject(Map.of("type", "message", "data", message)), "agent-1", 0);
        return message.optString("id");
    }

    /** The agent starts (true) or stops typing, as a signal on the conversation's shared channel. */
    public synchronized void agentTyping(String conversationId, boolean typing) {
        publish(channel(conversationId) + "-shared", new JSONObject(Map.of("type", "typing",
            "status", typing ? "typing" : "typing-ended", "user", users.get("agent-1"))), "agent-1", 1);
    }

    public synchronized void agentJoin(String conversationId) {
        publish(channel(conversationId), new JSONObject(Map.of("type", "user-added", "user", users.get("agent-1"))), "agent-1", 0);
    }

    public synchronized void agentEnd(String conversationId) {
        end(conversations.get(conversationId));
    }

    /** While down, realtime connections are dropped without an answer, as on a lost network. */
    public synchronized void setRealtimeDown(boolean down) {
        realtimeDown = down;
        notifyAll();
    }

    /** Device token -> the channels it gets pushes for. */
    public synchronized Map<String, Set<String>> pushRegistrations() {
        return new HashMap<>(pushRegistrations);
    }

    /** The ids of the conversations, oldest first. */
    public synchronized List<String> conversationIds() {
        return new ArrayList<>(conversations.keySet());
    }

    // ---- plumbing

    private static String channel(String conversationId) {
        return CHANNEL_PREFIX + conversationId;
    }

    private long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10_000);
        return lastTimetoken;
    }

    /** type: 0 message (kept in history), 1 signal. */
    private void publish(String channel, JSONObject payload, String publisher, int type) {
        JSONObject entry = new JSONObject(Map.of("channel", channel, "timetoken", nextTimetoken(), "message", payload,
            "uuid", publisher, "type", type, "actions", new JSONObject()));
        (type == 0 ? channels.computeIfAbsent(channel, c -> new ArrayList<>()) : signals).add(entry);
        notifyAll();
    }

    private JSONObject message(String conversationId, String body, String direction, String directionType, String sentById,
            JSONArray attachmentList) {
        JSONObject conversation = conversations.get(conversationId);
        if (conversation == null) throw new IllegalArgumentException("no conversation " + conversationId);
        String now = Instant.now().toString();
        put(conversation, "lastMessageAt", now);
        JSONObject message = new JSONObject(Map.of("id", UUID.randomUUID().toString(), "direction", direction,
            "directionType", directionType, "createdAt", now, "attachments", attachmentList));
        if (body != null) put(message, "body", body);
        if (sentById != null) put(message, "sentById", sentById);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < attachmentList.length(); i++) ids.put(attachmentList.optJSONObject(i).optString("id"));
        put(message, "attachmentIds", ids);
        return message;
    }

    private void end(JSONObject conversation) {
        put(conversation, "ended", true);
        groups.getOrDefault(conversation.optString("groupActive"), new LinkedHashSet<>()).remove(channel(conversation.optString("id")));
        publish(channel(conversation.optString("id")), new JSONObject(Map.of("type", "conversation-ended")), "agent-1", 0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JSONObject data(Object value) {
        return new JSONObject(Map.of("data", value));
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException, InterruptedException {
        String path = exchange.getRequestURI().getRawPath();
        String[] p = path.substring(1).split("/");
        Map<String, String> query = query(exchange);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/v1/") && !path.startsWith("/v1/push/") && !path.startsWith("/v1/message-actions/")
                && !path.startsWith("/v1/channel-registration/")) {
            rest(exchange, exchange.getRequestMethod() + " " + path, p, query, body);
        } else {
            realtime(exchange, p, query, body);
        }
    }

    // ---- REST

    private synchronized JSONObject customer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth == null ? null : customersByToken.get(auth.replace("Bearer ", ""));
    }

    private synchronized String issueToken(JSONObject customer) {
        String token = UUID.randomUUID().toString();
        customersByToken.put(token, customer);
        return token;
    }

    private synchronized JSONObject newCustomer() {
        String id = "cus-" + UUID.randomUUID().toString().substring(0, 8);
        return new JSONObject(Map.of("id", id, "custom", new JSONObject(), "groupAll", "cg-" + id + "-all",
            "groupActive", "cg-" + id + "-active"));
    }

    private JSONObject conversationOf(JSONObject customer, String id) {
        JSONObject conversation = conversations.get(id);
        if (conversation == null || !conversation.optString("customerId").equals(customer.optString("id"))) return null;
        return conversation;
    }

    private static JSONObject view(JSONObject conversation) throws JSONException {
        JSONObject view = new JSONObject(conversation.toString());
        view.remove("groupActive");
        view.remove("custom");
        return view;
    }

    private void rest(HttpExchange exchange, String call, String[] p, Map<String, String> query, byte[] body)
            throws IOException, JSONException {
        JSONObject request = body.length > 0 && !call.equals("POST /v1/attachments") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        if (call.equals("POST /v1/identity")) {
            JSONObject customer = newCustomer();
            Http.reply(exchange, 200, data(new JSONObject(Map.of("token", issueToken(customer), "verified", false))).toString());
            return;
        }
        if (call.equals("POST /v1/identity/login")) {
            String[] parts = request.getString("jwt").split("\\.");
            if (parts.length != 3) throw new IllegalArgumentException("malformed jwt");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            String externalId = claims.getString("externalId");
            JSONObject customer;
            synchronized (this) {
                customer = customersByToken.values().stream().filter(c -> externalId.equals(c.optString("externalId")))
                    .findFirst().orElseGet(this::newCustomer);
                put(customer, "externalId", externalId);
                put(customer, "email", claims.optString("email"));
            }
            Http.reply(exchange, 200, data(new JSONObject(Map.of("token", issueToken(customer), "customerId", customer.getString("id"),
                "email", customer.optString("email"), "externalId", externalId, "verified", true))).toString());
            return;
        }
        JSONObject customer = customer(exchange);
        if (customer == null) {
            Http.reply(exchange, 401, "{\"error\":\"unknown tracking token\"}");
            return;
        }
        JSONObject answer;
        synchronized (this) {
            answer = restAuthorized(call, p, query, request, body, customer);
        }
        if (answer == null) Http.reply(exchange, 404, "{\"error\":\"not found\"}");
        else Http.reply(exchange, 200, answer.toString());
    }

    private JSONObject restAuthorized(String call, String[] p, Map<String, String> query, JSONObject request, byte[] body,
            JSONObject customer) throws JSONException {
        String id = p.length > 2 ? p[2] : null;
        if (call.equals("GET /v1/customers/current")) {
            return data(new JSONObject(Map.of("id", customer.getString("id"), "email", customer.optString("email"),
                "externalId", customer.optString("externalId"), "custom", customer.getJSONObject("custom"))));
        }
        if (call.equals("PATCH /v1/customers/current")) {
            JSONObject custom = request.optJSONObject("custom");
            for (java.util.Iterator<String> keys = custom == null ? java.util.Collections.emptyIterator() : custom.keys(); keys.hasNext(); ) {
                String key = keys.next();
                customer.getJSONObject("custom").put(key, custom.get(key));
            }
            if (request.has("emails")) customer.put("emails", request.get("emails"));
            return data(new JSONObject(Map.of("id", customer.getString("id"))));
        }
        if (call.equals("GET /v1/settings")) {
            JSONObject answer = new JSONObject(settings.toString());
            if (query.containsKey("brandId")) answer.put("brand", query.get("brandId"));
            return data(answer);
        }
        if (call.startsWith("GET /v1/schedules/")) return schedules.containsKey(id) ? data(schedules.get(id)) : null;
        if (call.equals("GET /v1/realtime")) {
            return data(new JSONObject(Map.of("subscribeKey", "sub-local", "publishKey", "pub-local", "userId", customer.getString("id"),
                "groupAll", customer.getString("groupAll"), "groupActive", customer.getString("groupActive"),
                "channelPrefix", CHANNEL_PREFIX, "origin", "127.0.0.1:" + server.getAddress().getPort(), "secure", false)));
        }
        if (call.equals("GET /v1/conversations")) {
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            int size = Integer.parseInt(query.getOrDefault("pageSize", "20"));
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject conversation : conversations.values()) {
                if (conversation.optString("customerId").equals(customer.optString("id"))
                        && (!query.containsKey("brandId") || query.get("brandId").equals(conversation.optString("brandId")))) {
                    mine.add(0, view(conversation));
                }
            }
            return data(new JSONArray(mine.subList(Math.min(mine.size(), (page - 1) * size), Math.min(mine.size(), page * size))));
        }
        if (call.equals("POST /v1/conversations")) {
            String conversationId = "conv" + (conversations.size() + 1) + "-" + UUID.randomUUID().toString().substring(0, 6);
            String channel = channel(conversationId);
            JSONObject conversation = new JSONObject(Map.of("id", conversationId, "customerId", customer.getString("id"),
                "title", request.optString("title"), "createdAt", Instant.now().toString(), "lockedByCustomer", false,
                "isInAssistantMode", request.has("assistantId") && assistants.containsKey(request.optString("assistantId")),
                "groupActive", customer.getString("groupActive"),
                "custom", request.optJSONObject("custom") == null ? new JSONObject() : request.getJSONObject("custom"),
                "channelInfo", new JSONObject(Map.of("data", new JSONObject(Map.of("channels", new JSONArray(List.of(
                    new JSONObject(Map.of("name", channel, "type", "conversation")),
                    new JSONObject(Map.of("name", channel + "-shared", "type", "shared-conversation"))))))))));
            if (request.has("brandId")) conversation.put("brandId", request.getString("brandId"));
            conversation.put("relationships", new JSONObject(Map.of("customer", data(new JSONObject(Map.of("id", customer.getString("id"),
                "type", "customer"))))));
            conversations.put(conversationId, conversation);
            groups.computeIfAbsent(customer.getString("groupAll"), g -> new LinkedHashSet<>()).add(channel);
            groups.computeIfAbsent(customer.getString("groupActive"), g -> new LinkedHashSet<>()).add(channel);
            return data(view(conversation));
        }
        if (call.startsWith("POST /v1/satisfactions/")) {
            JSONObject response = new JSONObject(Map.of("id", id, "rating", request.optInt("rating")));
            satisfactionResponses.add(response);
            return data(response);
        }
        if (call.startsWith("GET /v1/assistants/")) return assistants.containsKey(id) ? data(assistants.get(id)) : null;
        if (call.startsWith("GET /v1/automations/metadata")) return automations;
        if (call.startsWith("GET /v1/users/")) return users.containsKey(id) ? data(users.get(id)) : null;
        if (call.equals("POST /v1/attachments")) return data(upload(body));
        JSONObject conversation = id == null ? null : conversationOf(customer, id);
        if (conversation == null || !call.contains(" /v1/conversations/")) return null;
        String sub = p.length > 3 ? p[3] : "";
        if (call.startsWith("GET ")) return data(view(conversation));
        if (call.startsWith("PATCH ") && sub.isEmpty()) {
            if (request.optBoolean("ended")) end(conversation);
            return data(view(conversation));
        }
        if (call.startsWith("PATCH ") && sub.equals("custom")) {
            for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!CONVERSATION_ATTRIBUTES.contains(key)) throw new IllegalArgumentException("unknown attribute " + key);
                conversation.getJSONObject("custom").put(key, request.get(key));
            }
            return data(view(conversation));
        }
        if (call.startsWith("PUT ") && sub.equals("kb-deflections")) {
            kbDeflections.put(id, request.getJSONArray("articles"));
            return data(new JSONObject(Map.of("articles", request.getJSONArray("articles"))));
        }
        if (call.startsWith("POST ") && (sub.equals("messages") || sub.equals("assistant-messages"))) {
            JSONArray attachmentList = new JSONArray();
            JSONArray ids = request.optJSONArray("attachmentIds");
            for (int i = 0; ids != null && i < ids.length(); i++) attachmentList.put(attachments.get(ids.getString(i)));
            String text = request.optString("body", null);
            if ((text == null || text.isEmpty()) && attachmentList.length() == 0) throw new IllegalArgumentException("empty message");
            boolean first = request.optBoolean("firstMessage") || request.has("initialMessages");
            JSONObject message = message(id, text, "in", first ? "initial-in" : "in", null, attachmentList);
            publish(channel(id), new JSONObject(Map.of("type", "message", "data", message)), customer.getString("id"), 0);
            return data(message);
        }
        return null;
    }

    /** One multipart/form-data file part: stored, answered with its id, name, type and link. */
    private JSONObject upload(byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        String boundary = text.substring(0, text.indexOf("\r\n"));
        String headers = text.substring(0, headerEnd);
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
        java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)Content-Type: *([^\\r\\n]+)").matcher(headers);
        if (!name.find()) throw new IllegalArgumentException("no file part");
        int end = text.indexOf("\r\n" + boundary, headerEnd);
        String id = "att-" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject attachment = new JSONObject(Map.of("id", id, "name", name.group(1),
            "contentType", type.find() ? type.group(1).trim() : "application/octet-stream",
            "link", url() + "/v1/attachments/" + id, "size", end - headerEnd - 4));
        attachments.put(id, attachment);
        return attachment;
    }

    // ---- PubNub

    private void realtime(HttpExchange exchange, String[] p, Map<String, String> query, byte[] body)
            throws IOException, JSONException, InterruptedException {
        // The subscribe and publish key segments of the path are never checked, so any key is
        // accepted. PubNub rejects keys that do not exist.
        String what = p[0].equals("v1") || p[0].equals("v2") || p[0].equals("v3") ? p[0] + "/" + p[1] : p[0];
        switch (what) {
            case "time":
                Http.reply(exchange, 200, "[" + timetoken() + "]");
                return;
            case "v2/subscribe":
                subscribe(exchange, p[3], query);
                return;
            case "v2/presence":
                // Presence calls such as heartbeats and leaves get a fixed OK, and no occupancy or
                // presence state is kept. PubNub tracks both.
                Http.reply(exchange, 200, "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}");
                return;
            case "publish":
            case "signal": {
                // Publish and signal read only the uuid query parameter. Parameters such as
                // store=0 are ignored, so every publish is kept in history, unlike PubNub, where
                // store=0 keeps a message out of storage.
                String payload = URLDecoder.decode(p[6].replace("+", "%2B"), StandardCharsets.UTF_8);
                long timetoken;
                synchronized (this) {
                    publish(URLDecoder.decode(p[4], StandardCharsets.UTF_8), new JSONObject(payload), query.getOrDefault("uuid", ""),
                        what.equals("signal") ? 1 : 0);
                    timetoken = lastTimetoken;
                }
                Http.reply(exchange, 200, "[1,\"Sent\",\"" + timetoken + "\"]");
                return;
            }
            case "v3/history":
            case "v3/history-with-actions":
                Http.reply(exchange, 200, history(p[5], query).toString());
                return;
            case "v1/message-actions":
                Http.reply(exchange, 200, addAction(p[4], Long.parseLong(p[6]), new JSONObject(new String(body, StandardCharsets.UTF_8)),
                    query.getOrDefault("uuid", "")).toString());
                return;
            case "v1/channel-registration": {
                JSONArray list;
                synchronized (this) {
                    // Channel-group calls only list the group's channels, and add and remove
                    // parameters are ignored. Groups change only when a conversation is created or
                    // ended here. PubNub changes a group's channels through these calls.
                    list = new JSONArray(groups.getOrDefault(p[5], Set.of()));
                }
                Http.reply(exchange, 200, new JSONObject(Map.of("status", 200, "payload", new JSONObject(Map.of("channels", list,
                    "group", p[5])), "service", "channel-registry", "error", false)).toString());
                return;
            }
            case "v1/push":
                synchronized (this) {
                    // Registrations are keyed by device token alone, and the push type parameter
                    // is ignored. PubNub keeps a device's registrations separately for each push
                    // type.
                    Set<String> registered = pushRegistrations.computeIfAbsent(p[5], t -> new LinkedHashSet<>());
                    if (p.length > 6 && p[6].equals("remove")) pushRegistrations.remove(p[5]);
                    if (query.containsKey("add")) registered.addAll(List.of(query.get("add").split(",")));
                    if (query.containsKey("remove")) registered.removeAll(List.of(query.get("remove").split(",")));
                }
                Http.reply(exchange, 200, "[1,\"Modified Channels\"]");
                return;
            default:
                Http.reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private synchronized long timetoken() {
        return nextTimetoken();
    }

    /** Long-polls until a message or signal newer than tt is on one of the channels (or groups' channels). */
    private void subscribe(HttpExchange exchange, String channelList, Map<String, String> query)
            throws IOException, JSONException, InterruptedException {
        long since = Long.parseLong(query.getOrDefault("tt", "0"));
        JSONArray messages = new JSONArray();
        long timetoken;
        synchronized (this) {
            long deadline = System.currentTimeMillis() + LONG_POLL_MS;
            while (!realtimeDown && since != 0 && System.currentTimeMillis() < deadline && collect(channelList, query, since, messages) == 0) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
            if (realtimeDown) return;
            timetoken = since == 0 ? nextTimetoken() : Math.max(since, lastTimetoken);
        }
        Http.reply(exchange, 200, new JSONObject(Map.of("t", new JSONObject(Map.of("t", String.valueOf(timetoken), "r", 1)),
            "m", messages)).toString());
    }

    private int collect(String channelList, Map<String, String> query, long since, JSONArray out) throws JSONException {
        Set<String> wanted = new LinkedHashSet<>();
        Map<String, String> groupOf = new HashMap<>();
        for (String channel : channelList.split(",")) if (!channel.isEmpty()) wanted.add(URLDecoder.decode(channel, StandardCharsets.UTF_8));
        for (String group : query.getOrDefault("channel-group", "").split(",")) {
            for (String channel : groups.getOrDefault(group, Set.of())) {
                wanted.add(channel);
                groupOf.put(channel, group);
            }
        }
        List<JSONObject> entries = new ArrayList<>(signals);
        for (String channel : wanted) entries.addAll(channels.getOrDefault(channel, List.of()));
        entries.sort((a, b) -> Long.compare(a.optLong("timetoken"), b.optLong("timetoken")));
        for (JSONObject entry : entries) {
            String channel = entry.getString("channel");
            if (entry.getLong("timetoken") <= since || !wanted.contains(channel)) continue;
            JSONObject message = new JSONObject(Map.of("a", "1", "f", 0, "i", entry.getString("uuid"), "k", "sub-local", "c", channel,
                "d", entry.getJSONObject("message"), "p", new JSONObject(Map.of("t", String.valueOf(entry.getLong("timetoken")), "r", 1))));
            message.put("b", groupOf.getOrDefault(channel, channel));
            if (entry.getInt("type") != 0) message.put("e", entry.getInt("type"));
            out.put(message);
        }
        return out.length();
    }

    private synchronized JSONObject history(String channelList, Map<String, String> query) throws JSONException {
        int max = Integer.parseInt(query.getOrDefault("max", "25"));
        // Of the paging parameters, only start and max are read. PubNub also honours end and the
        // reverse option.
        long start = Long.parseLong(query.getOrDefault("start", String.valueOf(Long.MAX_VALUE)));
        JSONObject answer = new JSONObject();
        for (String raw : channelList.split(",")) {
            String channel = URLDecoder.decode(raw, StandardCharsets.UTF_8);
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject entry : channels.getOrDefault(channel, List.of())) {
                if (entry.getLong("timetoken") >= start) continue;
                items.add(new JSONObject(Map.of("message", entry.getJSONObject("message"), "timetoken", String.valueOf(entry.getLong("timetoken")),
                    "uuid", entry.getString("uuid"), "actions", entry.getJSONObject("actions"))));
            }
            answer.put(channel, new JSONArray(items.subList(Math.max(0, items.size() - max), items.size())));
        }
        return new JSONObject(Map.of("status", 200, "error", false, "error_message", "", "channels", answer));
    }

    private synchronized JSONObject addAction(String channel, long messageTimetoken, JSONObject action, String uuid) throws JSONException {
        JSONObject entry = channels.getOrDefault(channel, List.of()).stream()
            .filter(e -> e.optLong("timetoken") == messageTimetoken).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no message " + messageTimetoken + " on " + channel));
        long actionTimetoken = nextTimetoken();
        JSONObject byType = entry.getJSONObject("actions").optJSONObject(action.getString("type"));
        if (byType == null) entry.getJSONObject("actions").put(action.getString("type"), byType = new JSONObject());
        JSONArray byValue = byType.optJSONArray(action.getString("value"));
        if (byValue == null) byType.put(action.getString("value"), byValue = new JSONArray());
        byValue.put(new JSONObject(Map.of("uuid", uuid, "actionTimetoken", String.valueOf(actionTimetoken))));
        return new JSONObject(Map.of("status", 200, "data", new JSONObject(Map.of("type", action.getString("type"),
            "value", action.getString("value"), "uuid", uuid, "actionTimetoken", String.valueOf(actionTimetoken),
            "messageTimetoken", String.valueOf(messageTimetoken)))));
    }
}
