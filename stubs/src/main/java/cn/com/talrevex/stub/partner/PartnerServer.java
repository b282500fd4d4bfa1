// Stand-in for the partners the program calls over HTTP: developers' credits and notify URLs, banks,
// suppliers and the DingTalk robot. Its own process (run/services.sh, or start(port) from a test), on
// 127.0.0.1; every partner URL in the settings points at it. Each endpoint computes its answer from the
// request; every request is kept, and GET /_requests lists them (DELETE clears) so a run can see what
// reached the partner.
package cn.com.talrevex.stub.partner;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PartnerServer {

    /** One request as it reached the partner. */
    public static class Request {
        public String method;
        public String path;
        public Map<String, String> params = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();
        public String body;
    }

    /** An endpoint's answer. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final String body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public static Reply json(Object value) {
            return new Reply(200, "application/json;charset=utf-8", value instanceof String ? (String) value : JSON.toJSONString(value));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain;charset=utf-8", text);
        }
    }

    public interface Endpoint {
        Reply handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    private PartnerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", this::serve);
        Endpoints.registerAll(this);
    }

    public static PartnerServer start(int port) throws IOException {
        PartnerServer partner = new PartnerServer(port);
        partner.server.start();
        return partner;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("partner server up on 127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves requests whose path is this one or lies below it. */
    public void register(String pathPrefix, Endpoint endpoint) {
        endpoints.put(pathPrefix, endpoint);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = read(exchange);
            if ("/_requests".equals(request.path)) {
                if ("DELETE".equals(request.method)) {
                    requests.clear();
                }
                reply = Reply.json(requests());
            } else {
                requests.add(request);
                Endpoint endpoint = find(request.path);
                reply = endpoint == null ? Reply.text(404, "no partner at " + request.path) : endpoint.handle(request);
            }
        } catch (Exception e) {
            reply = Reply.text(500, e.toString());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Endpoint find(String path) {
        String best = null;
        for (String prefix : endpoints.keySet()) {
            if ((path.equals(prefix) || path.startsWith(prefix + "/")) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : endpoints.get(best);
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
        request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        String type = request.headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(request.body, request.params);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
