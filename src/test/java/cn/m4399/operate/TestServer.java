/*
 * A test double for the SDK's backend. The constructor binds an HttpServer to a free loopback
 * port, routes every path to handle, and sets operate.api.base so that Request.link sends api
 * calls here. Tests queue answers per path; handle logs each request's path and decoded query,
 * then picks an answer, and requests reads that log back. Both collections are guarded by the
 * instance lock, since handle runs on server threads while tests read from their own. stop
 * releases the port and clears the property.
 */
package cn.m4399.operate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.m4399.operate.support.security.Sign;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A local HTTP server that the SDK's api URLs point at. Each path answers its queued answers in
 * order; the last one repeats. Unknown paths answer 404.
 */
public class TestServer implements HttpHandler {
    private final HttpServer server;
    private final Map<String, Deque<Object[]>> answers = new HashMap<>();
    private final List<Map<String, String>> requests = new ArrayList<>();

    public TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which getAddress reports afterwards.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this);
        this.server.start();
        System.setProperty("operate.api.base", "http://127.0.0.1:" + this.server.getAddress().getPort());
    }

    public String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    public synchronized TestServer answer(String path, int status, String body) {
        if (!this.answers.containsKey(path)) {
            this.answers.put(path, new ArrayDeque<Object[]>());
        }
        // Stored as {Integer status, UTF-8 body bytes}; handle casts the two slots back in that
        // order.
        this.answers.get(path).add(new Object[]{status, body.getBytes(StandardCharsets.UTF_8)});
        return this;
    }

    public TestServer answer(String path, String json) {
        return answer(path, 200, json);
    }

    /**
     * The query parameters of each request to the path, plus its "path".
     */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : this.requests) {
            if (request.get("path").equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * The JSON with the sign of the heartbeat wire format added as its last pair.
     */
    public static String signed(String json, String secret) {
        // Drops the closing brace and appends a sign pair holding the MD5 of the unsigned JSON
        // followed by the secret. For {"a":1} with secret k, the sign is md5 of {"a":1}k. The JSON
        // must end in "}".
        return json.substring(0, json.length() - 1) + ",\"sign\":\"" + Sign.md5(json + secret) + "\"}";
    }

    public void stop() {
        this.server.stop(0);
        System.clearProperty("operate.api.base");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> request = new LinkedHashMap<>();
        request.put("path", path);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                // Splitting at the first "=" keeps any later "=" in the value; a pair with no "="
                // records an empty value.
                String[] kv = pair.split("=", 2);
                request.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        Object[] answer;
        synchronized (this) {
            this.requests.add(request);
            Deque<Object[]> queued = this.answers.get(path);
            // With no queue, the answer is 404 with an empty body. A queue of two or more removes
            // its head. A single remaining answer is only peeked, so it serves every later
            // request.
            answer = queued == null ? new Object[]{404, new byte[0]} : queued.size() > 1 ? queued.poll() : queued.peek();
        }
        byte[] body = (byte[]) answer[1];
        // A length of -1 tells HttpServer that no body follows, which the empty answers need.
        exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
