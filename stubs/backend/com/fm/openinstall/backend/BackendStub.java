/*
 * Stand-in for the SDK's backend, which can't be reached from here: a small HTTPS server on
 * 127.0.0.1:443 that the tests start in-process. The build maps the backend's host to this
 * machine and makes a self-signed certificate for it (pom.xml, target/stub/). It answers init,
 * decode-wakeup-url and the stats requests as the SDK reads them, and records what arrived.
 */
package com.fm.openinstall.backend;

import com.fm.openinstall.config.ClipConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {
    /** One request as it arrived: its endpoint, its query and form fields, its body. */
    public static final class Request {
        public final String path;
        public final Map<String, String> form;
        public final String body;

        Request(String path, Map<String, String> form, String body) {
            this.path = path;
            this.form = form;
            this.body = body;
        }
    }

    private final String appKey;
    private final HttpsServer server;
    /** Link id to {channel, data}. */
    public final Map<String, String[]> links = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** The alive entries received, as {timestamp, seconds}. */
    public final List<long[]> aliveEntries = new CopyOnWriteArrayList<>();
    /** The next this many requests get HTTP 503. */
    public final AtomicInteger failNext = new AtomicInteger();
    public volatile boolean wakeupStats = true;
    public volatile boolean aliveStats = true;
    public volatile boolean registerStats = true;
    public volatile long aliveInterval = 1;

    /** Starts the server; the key store is the one the tests trust. */
    public BackendStub(String appKey) throws Exception {
        this.appKey = appKey;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v2/android/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // /api/v2/android/<appKey>/<endpoint>
            String[] parts = exchange.getRequestURI().getPath().split("/", 6);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            if (!"text/plain;charset=utf-8".equals(exchange.getRequestHeaders().getFirst("Content-type"))) {
                form.putAll(parseForm(body));
            }
            requests.add(new Request(parts[5], form, body));
            if (failNext.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                send(exchange, 503, "told to fail");
                return;
            }
            JSONObject answer = new JSONObject();
            if (!appKey.equals(parts[4])) {
                answer.put("code", 1).put("msg", "unknown app key " + parts[4]);
            } else {
                answer.put("code", 0).put("config", config(form.get("installId")));
                answer(parts[5], form, body, answer);
            }
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 500, e.toString());
        }
    }

    private void answer(String path, Map<String, String> form, String body, JSONObject answer)
            throws JSONException {
        switch (path) {
            case "init":
                answer.put("body", attribution(clipboardLink(form)));
                break;
            case "decode-wakeup-url":
                String url = form.get("wakeupUrl");
                String link = url == null ? clipboardLink(form) : url.substring(url.lastIndexOf('/') + 1);
                if (url != null && !links.containsKey(link)) {
                    answer.put("code", 2).put("msg", "unknown link " + link);
                } else {
                    answer.put("body", attribution(link));
                }
                break;
            case "stats/alive":
                for (String entry : body.split(";")) {
                    if (!entry.isEmpty()) {
                        String[] fields = entry.split(",");
                        aliveEntries.add(new long[]{Long.parseLong(fields[0]), Long.parseLong(fields[1])});
                    }
                }
                break;
            default:
                // stats/register and stats/wakeup: recorded above
        }
    }

    private JSONObject config(String installId) throws JSONException {
        return new JSONObject().put("wakeupStats", wakeupStats).put("aliveStats", aliveStats)
                .put("registerStats", registerStats).put("aliveInterval", aliveInterval)
                .put("installId", installId == null || installId.isEmpty() ? UUID.randomUUID().toString() : installId);
    }

    /** The link's {"channel","data"}; empty for none. */
    private String attribution(String link) throws JSONException {
        String[] channelData = link == null ? null : links.get(link);
        if (channelData == null) {
            return "";
        }
        return new JSONObject().put("channel", channelData[0]).put("data", channelData[1]).toString();
    }

    /** The link id after the data tag of the clipboard's text (URL-safe Base64) or html part. */
    private static String clipboardLink(Map<String, String> form) {
        String text = form.get("pbText");
        String content = text == null ? form.get("pbHtml")
                : new String(Base64.getUrlDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        int start = content == null ? -1 : content.indexOf(ClipConstants.dataTag);
        if (start < 0) {
            return null;
        }
        start += ClipConstants.dataTag.length();
        int end = content.indexOf('#', start);
        return content.substring(start, end < 0 ? content.length() : end);
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
