/*
 * Stand-in for the maker's game-operations server, which can't be reached from here: the
 * anti-addiction heartbeat, the real-name question, the upgrade check with its APK, and the
 * statistics events. It computes its answers from what it is sent; it is not the real service.
 *
 * Start: java stubs/AntiServer.java <port> <sign secret> [verified uid,uid...]
 * Options: -Dlimit=<seconds of play a day, 3600> -Dlatest.code=<2> -Dlatest.name=<1.1.0>
 *          -Dapk.size=<bytes, 1048576>
 * Then point the SDK at it with -Doperate.api.base=http://127.0.0.1:<port>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AntiServer implements HttpHandler {
    private static final int INTERVAL = 60;
    private static final int WARN_SECONDS = 300;
    private final String secret;
    private final Set<String> verified = new HashSet<>();
    private final int limit = Integer.getInteger("limit", 3600);
    private final int latestCode = Integer.getInteger("latest.code", 2);
    private final String latestName = System.getProperty("latest.name", "1.1.0");
    private final int apkSize = Integer.getInteger("apk.size", 1048576);
    private final Map<String, Integer> played = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private int port;

    AntiServer(String secret, String verified) {
        this.secret = secret;
        if (!verified.isEmpty()) {
            this.verified.addAll(Arrays.asList(verified.split(",")));
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/AntiServer.java <port> <sign secret> [verified uid,uid...]");
            System.exit(2);
        }
        AntiServer stand = new AntiServer(args[1], args.length > 2 ? args[2] : "");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        stand.port = server.getAddress().getPort();
        server.createContext("/", stand);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + stand.port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String path = exchange.getRequestURI().getPath();
        System.out.println(path + " " + params);
        byte[] body;
        synchronized (this) {
            switch (path) {
                case "/online/heartbeat":
                    body = sign(heartbeat(params)).getBytes(StandardCharsets.UTF_8);
                    break;
                case "/online/realname":
                    body = ("{\"code\":200,\"message\":\"ok\",\"result\":{\"verified\":"
                            + this.verified.contains(params.get("uid")) + "}}").getBytes(StandardCharsets.UTF_8);
                    break;
                case "/upgrade/check":
                    body = upgrade(params).getBytes(StandardCharsets.UTF_8);
                    break;
                case "/upgrade/apk":
                    // The download body is apkSize zero bytes and not a real APK, which is a ZIP
                    // archive, so it can test the download and its size but cannot be installed.
                    body = new byte[this.apkSize];
                    break;
                case "/stats/event":
                    body = "{\"code\":200,\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    body = null;
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) {
            out.write(body);
        }
        out.close();
    }

    private static boolean missing(Map<String, String> params, String key) {
        return params.get(key) == null || params.get(key).isEmpty();
    }

    /**
     * 401 without gid, uid or access token; 402 for a token not issued to this uid; otherwise
     * the uid's play time decides: 200 under the limit, 201 with a countdown near it, 202 with a
     * blocking popup past it.
     */
    private String heartbeat(Map<String, String> params) {
        if (missing(params, "gid") || missing(params, "uid") || missing(params, "access_token")) {
            return "{\"code\":401,\"message\":\"missing parameters\",\"result\":{}}";
        }
        String uid = params.get("uid");
        String token = params.get("token");
        if (token != null && !token.isEmpty() && !uid.equals(this.tokens.get(token))) {
            return "{\"code\":402,\"message\":\"unknown token\",\"result\":{}}";
        }
        if (token == null || token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            this.tokens.put(token, uid);
        }
        int seconds = (this.played.containsKey(uid) ? this.played.get(uid) : 0)
                + (missing(params, "duration") ? 0 : Integer.parseInt(params.get("duration")));
        this.played.put(uid, seconds);
        int left = this.limit - seconds;
        String common = "\"token\":\"" + token + "\",\"interval\":" + INTERVAL + ",\"tag\":\"play_time\"";
        if (left <= 0) {
            return "{\"code\":202,\"message\":\"play time used up\",\"result\":{" + common
                    + ",\"popup\":{\"title\":\"Time is up\",\"content\":\"Today's play time is used up.\",\"blocking\":true}}}";
        }
        if (left <= WARN_SECONDS) {
            return "{\"code\":201,\"message\":\"play time nearly used up\",\"result\":{" + common
                    + ",\"countdown\":{\"content\":\"" + left + " seconds of play left today\",\"dim_amount\":0.5,\"duration\":"
                    + left + "},\"outcome\":{\"code\":201,\"message\":\"Play time nearly used up\"}}}";
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{" + common + "}}";
    }

    /**
     * 10501 when the game's version code is the latest, else 200 with the latest version.
     */
    private String upgrade(Map<String, String> params) {
        if (!missing(params, "version_code") && Long.parseLong(params.get("version_code")) >= this.latestCode) {
            return "{\"code\":10501,\"message\":\"Already the newest version\"}";
        }
        return "{\"code\":200,\"message\":\"ok\",\"result\":{\"version_code\":" + this.latestCode
                + ",\"version_name\":\"" + this.latestName + "\",\"message\":\"Version " + this.latestName
                + "\",\"dateline\":" + System.currentTimeMillis() + ",\"size\":" + this.apkSize
                + ",\"url\":\"http://127.0.0.1:" + this.port + "/upgrade/apk\",\"patch_size\":0,"
                + "\"compel\":false,\"game_box\":true}}";
    }

    /**
     * Adds "sign": the MD5 of the body before it, followed by the secret.
     */
    private String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((json + this.secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return json.substring(0, json.length() - 1) + ",\"sign\":\"" + hex + "\"}";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
