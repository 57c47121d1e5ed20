package com.zaltavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the SDK's servers (register, conf, log, session events, referrer, install, account,
 * log report), one JDK HTTP server on this machine. It keeps every request it receives. Register
 * answers a user id it assigns per install (the form's open_id), so a repeated register of one
 * install answers the id it already has; conf answers the config it was given, and every other URL
 * answers the success shape its client parses. Point the SDK at it with the system property
 * alysdk.server set to url().
 */
public class AnalyticsServers {
    public static class Request {
        public final String path;
        public final String query;
        public final String body;

        Request(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** The form-encoded body (or the query when the body is not a form) as a map. */
        public Map<String, String> form() {
            return parseForm(body.contains("=") ? body : query);
        }

        @Override
        public String toString() {
            return path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Request> received = new ArrayList<>();
    private final Map<String, String> userIds = new HashMap<>();
    private volatile String config = "null";
    private volatile boolean print;

    private AnalyticsServers(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public static AnalyticsServers start(int port) throws IOException {
        return new AnalyticsServers(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setConfig(String configJson) {
        config = configJson;
    }

    /** The requests whose path ends with the given text, in the order they came. */
    public List<Request> received(String pathEnd) {
        List<Request> list = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) {
                if (r.path.endsWith(pathEnd)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        // A body declared gzip is read through gzip; one that is not gzip fails and gets no answer.
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                bytes.toString("UTF-8"));
        synchronized (received) {
            received.add(request);
        }
        if (print) {
            System.out.println("server received " + request);
        }
        String reply;
        if (request.path.endsWith("/userRegister")) {
            String openId = request.form().get("open_id");
            synchronized (userIds) {
                if (!userIds.containsKey(openId)) {
                    userIds.put(openId, "U" + (userIds.size() + 1));
                }
                reply = "{\"user_id\":\"" + userIds.get(openId) + "\"}";
            }
        } else if (request.path.endsWith(".lua")) {
            reply = config;
        } else {
            reply = "{\"code\":200,\"message\":\"success\",\"content\":\"ok\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Runs on its own: port (0 for any) and an optional config JSON file; prints each request. */
    public static void main(String[] args) throws Exception {
        AnalyticsServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            servers.setConfig(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        servers.print = true;
        System.out.println("servers at " + servers.url());
    }
}
