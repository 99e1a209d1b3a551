// Stand-in for the device-security SDK's server, which can't be had: HTTP on this machine's loopback that does what
// the SDK's server must. It takes the payload (the first part of a multipart body, or a raw body), checks the
// header's digest and the sender's signature, finds its private key by the key id, unwraps the AES key, decrypts
// (and gunzips), checks the payload against its digest in the header's opaqueMetaData, and dispatches on each
// application object: a registration is stored; a list request is answered with each signature list it holds that
// is newer than the SDK's; uploaded logs are stored for reading. Answers are plain JSON {"version",
// "objs":[{type, data}]}. Its key pair's public half ships in the app's assets.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SecurityServer {
    /** The private half of the asset's publicVerificationKey. */
    private static final String VERIFICATION_PRIVATE_KEY =
        "MIIEuwIBADANBgkqhkiG9w0BAQEFAASCBKUwggShAgEAAoIBAQCqkN+siB0Wfk/F74CCQxXSWIytT1CbbWT4AIyp/yoEpkE/YQ1J" +
        "+hYhO81mnzTeEHEyhJk9/UZIQYOrWNc0gpKwltqGtZ5xjV290ep2/gXIsnwHOzljUynX70aT2La51X/ORJyTIXXsh9v4cLSyYV0f" +
        "ZNH4II6jPb3k4cJd0vzJjvGWjU+gQ5K8W3ljwgOPWuGbJkjnkuhKwBGOiMfl4GRzIhu13RblP1P2LYqn0Hq6zdv07Kd57K/2kFcl" +
        "pTFsUTMyChOvd1Q7mXeZ3KICkSSBcLNYIdwm3b5bSMYdN4IxzkVTMj7CD5CDwcT2Dhc4KG+mzD0+EINpgThVc36ILMY7AgMBAAEC" +
        "gf8Zp+N7VLXjtxT10Wc6+rEB4MNISsK78T3r1je+gf0/x9CgHN/UbBHHojrIjwX0+IQrOS9R6gQ8LQ5cohJisyuliFccxHzz3B1B" +
        "MtsOFc1ux8fgLiGbX1Ms2IGhK0cpS2dPXo9H6NKWyLhNsTaAffI4NnBFnd1cGSN6udvyZQAxUPpuKXIsjdixY/7YS6k07qYvMVYr" +
        "4pTux8kVEj2cp6Q9tL6Dtr8bN46l0qOcoXE7BQE6xbcxESWZfX1vR997FhecY4McSy//hMq8AXbFgmGg6Tu+qOy2xTULTCfbgy/F" +
        "8Zblh0VcqmnitkOy95HavdiTI7Q9JB+kX/kkzXyBZ6ECgYEA3M8EzvMmpQAzJ7f0tc6Cw1NdRneU/yGWQqcealmMQKaH3vycHs9P" +
        "UdbTIP8PrAnNtYLFlNJ5xofndJizO8Ih46PmX3/dKL9NIr2pZI2To9Jk87OkMujWN22aQ/MNcu8vtXgF7ZA9DoSS1Uxf0II9kUFU" +
        "yMLsLUFhZm2iqP58NQMCgYEAxb/0EdNQ2pU4h4moC2Wh1MAg10j4V3Ug6djrBvs7g4gXVslPbstFfL94z1xVDBpcOKPzSEQMeJIg" +
        "PKjH7oq2jNb5Z7zI4RJKE1FfbamCqo8Lcv7nU4PZa7JVEZ1LkasX1/zBBTxbNaurCTVAJwfuu51GyJQ8VRHlU7N3D+JWWGkCgYA5" +
        "IqA95JD1VQ3nkyQQ/zS60hFqsHqvYcN9z7yBDFbMS8sQmhDTsBT4Ojw7Z4RoocjG1OXHUocMJhJwCyslpWAbhUeRIobZilatTKJO" +
        "UIwJceGJZcxxF+qGQSgPuQ6b1ORlcn8mL5J89TUBWFfanjjMIzmLEVUHiMlpNalHTUJafQKBgAM7StLLwEOCMsVMQ5nEFGv0o9TA" +
        "1YYgXORVbinUCznwDGmXqpul6MHMIz5IRP+Ior8uNriUnBuQT8SOAY5tZ+RPUw4V8LZ05Q8Bwmx5W7BL3CUJ81/TBMeUx30dM/Hy" +
        "eNZHxCPAw8DRyF7DJwQ8RfN8834tpfrB6xx+D1EMItsZAoGBAMHGGzdlwqNdx0I1mpmpnxaGW5FB88gLsHtBmtXcM6a5UgAxdUJA" +
        "3iBYkB7hulzyTdPpHIO/RJ8DMqk4yEI+B1p/t/0ArjBeek4GbXA5suAXX4OFeHpb43wMrxJsQ7QkYZJhw15ZaeKct4Uh/kCrMQzF" +
        "oc4bls9K06/NKG8S067f";
    /** The asset's publicSDKToServerKey: its SHA-256 is the key id the SDK names. */
    private static final String SDK_TO_SERVER_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqd/I7J4KzeSXGj51L9ITFVnsTm+SujKdZBi7eMLrkHA9ptlpFiux1PhU" +
        "XfRFhvm5nTbo068ArKZNS1MOvNpFATghz3gQnSq1Ik3x68J8yVoMlkfRsQ3i8hC6WXOaApBUc7YlPYnSVavAb0Yo4qYF3ttxNrQ2" +
        "tVfK3PAxyjQ4SmNKWhZ2HOsv1c9CkO/mMHAgVPncBXl1dcXBkxzvA8dX2JpiachFpvqs//v94FV4BT2BWbdntgRCuCm+3PrTryHC" +
        "TG2d/SzHh+fecysei6sJJF68e805lCVuoM371uu81Hqojq1EI0A8NiCM0w7nVaG7o8nWtPpeyRM8s7wIEeBy8wIDAQAB";

    private final HttpServer server;
    private final Map<String, JSONObject> lists = new ConcurrentHashMap<>();
    /** The registrations and log uploads received, as decrypted application object data. */
    public final List<JSONObject> registrations = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    /** Port 0: any free port. Starts with version 1 of each signature list. */
    public SecurityServer(int port) throws IOException {
        try {
            putList("ROOT_SIG", "1", new JSONArray()
                .put(new JSONObject().put("", new JSONArray().put(new JSONObject().put("com.topjohnwu.magisk", "1"))
                    .put(new JSONObject().put("/sbin/su", "1"))))
                .put(new JSONObject().put("hiders", new JSONArray().put(new JSONObject().put("com.devadvance.rootcloak", "1"))))
                .put(new JSONObject().put("related_apps", new JSONArray().put(new JSONObject().put("eu.chainfire.supersu", "1")))));
            putList("MW_SIG", "1", new JSONArray().put(new JSONObject().put("com.example.malware.dropper", "trojan")));
            putList("LOG_CONFIG", "1", new JSONArray().put(new JSONObject().put("device_info_logs", "on")));
        } catch (Exception e) {
            throw new IOException(e);
        }
        server = Http.serve(port, exchange -> {
            try {
                Http.reply(exchange, 200, handle(body(exchange)).toString());
            } catch (Exception e) {
                Http.reply(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
            }
        });
    }

    /** Holds a signature list at a version; the SDK gets it when its own version is older. */
    public void putList(String type, String version, JSONArray entry) throws Exception {
        lists.put(type, new JSONObject().put("type", type).put("version", version).put("entry", entry));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The payload JSON: the first part of a multipart/form-data body, or the body itself. */
    private static String body(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/")) return body;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String part = body.substring(body.indexOf(boundary) + boundary.length());
        part = part.substring(part.indexOf("\r\n\r\n") + 4);
        return part.substring(0, part.indexOf("\r\n" + boundary));
    }

    private JSONObject handle(String body) throws Exception {
        Base64.Decoder b64 = Base64.getDecoder();
        JSONObject payload = new JSONObject(body);
        JSONObject header = payload.getJSONObject("header");
        byte[] headerBytes = b64.decode(header.getString("data"));
        String digest = header.getString("digest");
        if (!Base64.getEncoder().encodeToString(sha256(headerBytes)).equals(digest)) throw new SecurityException("digest mismatch");
        JSONObject crypto = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8)).getJSONObject("crypto");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        PublicKey sender = rsa.generatePublic(new X509EncodedKeySpec(b64.decode(crypto.getString("senderVerificationKey"))));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(sender);
        verifier.update(digest.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(b64.decode(payload.getJSONObject("integrity").getString("signature")))) {
            throw new SecurityException("bad signature");
        }
        if (!crypto.getJSONArray("keyIds").getString(0).equals(hex(sha256(b64.decode(SDK_TO_SERVER_PUBLIC_KEY))))) {
            throw new SecurityException("unknown key id");
        }
        PrivateKey key = rsa.generatePrivate(new PKCS8EncodedKeySpec(b64.decode(VERIFICATION_PRIVATE_KEY)));
        Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        unwrap.init(Cipher.DECRYPT_MODE, key);
        byte[] aesKey = unwrap.doFinal(b64.decode(crypto.getString("wrappedKey")));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(b64.decode(crypto.getString("iv"))));
        byte[] opaque = aes.doFinal(b64.decode(payload.getString("data")));
        if (header.optBoolean("gzip")) opaque = new GZIPInputStream(new ByteArrayInputStream(opaque)).readAllBytes();
        if (!Base64.getEncoder().encodeToString(sha256(opaque)).equals(crypto.getString("opaqueMetaData"))) {
            throw new SecurityException("payload digest mismatch");
        }
        JSONArray objects = new JSONObject(new String(opaque, StandardCharsets.UTF_8)).getJSONArray("applicationObjects");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            JSONObject data = object.getJSONObject("data");
            switch (object.getString("type")) {
                case "registration":
                    registrations.add(data);
                    answers.put(new JSONObject().put("type", "registration").put("data", new JSONObject().put("status", "registered")));
                    break;
                case "list_request":
                    JSONArray wanted = data.getJSONArray("lists");
                    for (int j = 0; j < wanted.length(); j++) {
                        JSONObject list = lists.get(wanted.getJSONObject(j).getString("type"));
                        if (list != null && newer(list.getString("version"), wanted.getJSONObject(j).optString("version"))) {
                            answers.put(new JSONObject().put("type", list.getString("type")).put("data", list));
                        }
                    }
                    break;
                case "logs":
                    logs.add(data);
                    answers.put(new JSONObject().put("type", "logs").put("data", new JSONObject().put("status", "stored")));
                    break;
                default:
                    throw new IllegalArgumentException("unknown application object " + object.getString("type"));
            }
        }
        return new JSONObject().put("version", "1").put("objs", answers);
    }

    private static boolean newer(String server, String device) {
        if (device.isEmpty()) return true;
        try {
            return Long.parseLong(server) > Long.parseLong(device);
        } catch (NumberFormatException e) {
            return !server.equals(device);
        }
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
