/*
 * Builds and runs an HTTP GET. The fluent setters collect a URL, an optional logger and ordered
 * query parameters. execute then runs fetch on AsyncTask's thread pool and posts the AlResult to
 * the main looper. fetch rewrites the URL through link when the system property is set, appends
 * the encoded query, and wraps the status, message and body; success is true only for 200. The
 * typed execute adds reflection on top, building a model from the body's "result" object.
 */
package cn.m4399.operate.support.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An HTTP GET with query parameters. It runs off the main thread and answers on it; a call that
 * fails before any answer arrives answers with null data.
 */
public class Request {
    /**
     * System property that, when set (for example "http://127.0.0.1:8600"), replaces the scheme
     * and host of every api URL.
     */
    private static final String API_BASE = "operate.api.base";
    /**
     * The code handed to the AlResult when an IOException stops the fetch, instead of an HTTP
     * status.
     */
    private static final int FAILURE = 3;
    /**
     * Applied separately as the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15 * 1000;
    /**
     * Insertion-ordered, so the query keeps the order of the params calls; a repeated key replaces
     * its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private String url;
    private AlLog logger;

    public static Request get() {
        return new Request();
    }

    public Request api(String url) {
        this.url = url;
        return this;
    }

    public Request loggable(AlLog logger) {
        this.logger = logger;
        return this;
    }

    public Request params(String key, String value) {
        // Null is stored as empty, so the query sends "key=" and URLEncoder.encode is never handed
        // null.
        this.params.put(key, value == null ? "" : value);
        return this;
    }

    /**
     * The api URL with the base of {@link #API_BASE} in place of its own.
     */
    private static String link(String url) {
        String base = System.getProperty(API_BASE);
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }

    public void execute(final AlListener<Response> listener) {
        // Built on the calling thread but bound to the main looper, so the listener runs on the
        // main thread whichever thread calls execute.
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final AlResult<Response> result = fetch();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(result);
                    }
                });
            }
        });
    }

    /**
     * Answers with a new T, filled by its parse(JSONObject) from the answer's "result", or with
     * null data when there is none.
     */
    public <T> void execute(final Class<T> type, final AlListener<T> listener) {
        execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                // A missing Response and a body that is not a JSON object both leave json null,
                // and so the model null.
                JSONObject json = result.data() == null ? null : result.data().json();
                T model = null;
                if (json != null && json.optJSONObject("result") != null) {
                    try {
                        // The type needs a public no-argument constructor and a public
                        // parse(JSONObject). An exception thrown by parse arrives wrapped in
                        // InvocationTargetException, which this catch also handles, and the data
                        // then becomes null rather than a half-filled model.
                        model = type.getConstructor().newInstance();
                        type.getMethod("parse", JSONObject.class).invoke(model, json.optJSONObject("result"));
                    } catch (ReflectiveOperationException e) {
                        AlLog.e(e, "parse %s failed", type.getName());
                        model = null;
                    }
                }
                listener.onFinished(new AlResult<>(result, model));
            }
        });
    }

    private String query() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : this.params.entrySet()) {
            // The first pair starts with "?" and the rest with "&"; keys and values are UTF-8
            // form-encoded, so a space becomes "+". With no params the query is empty.
            query.append(query.length() == 0 ? "?" : "&")
                    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private AlResult<Response> fetch() {
        HttpURLConnection conn = null;
        try {
            String link = link(this.url) + query();
            conn = (HttpURLConnection) new URL(link).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int status = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for statuses of 400 and above, so their
            // body comes from the error stream; read turns a null stream into an empty body.
            String content = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (this.logger != null) {
                this.logger.v("{0} -> {1} {2}", link, status, content);
            }
            // Any HTTP answer comes back with its body, even a 201 or a 500; only 200 is marked as
            // success.
            return new AlResult<>(status, status == HttpURLConnection.HTTP_OK, conn.getResponseMessage(), new Response(content));
        } catch (IOException e) {
            if (this.logger != null) {
                this.logger.e("{0} failed: {1}", this.url, e.getMessage());
            }
            return new AlResult<>(FAILURE, false, e.getMessage());
        } finally {
            if (conn != null) {
                // Runs on both the answer path and the IOException path, releasing the connection
                // either way.
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int size;
        while ((size = in.read(buffer)) != -1) {
            out.write(buffer, 0, size);
        }
        in.close();
        // Decodes as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
