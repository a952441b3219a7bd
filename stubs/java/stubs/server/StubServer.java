package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server, on this machine's loopback: the endpoints that the stand-in
 * WaldNDK names under <base>/api/. Each checks its required form fields, records what it got and
 * answers from it; app_info answers the app info of stub_app_info.json for an app code it knows;
 * the licence endpoint always refuses.
 */
public class StubServer {
    private static final Map<String, String[]> REQUIRED = new HashMap<>();

    static {
        REQUIRED.put("app_info", new String[]{"ads", "tms"});
        REQUIRED.put("register_token", new String[]{"token"});
        REQUIRED.put("stamp", new String[]{"id", "appSecret", "pw"});
        REQUIRED.put("stamp2", new String[]{"phone", "appSecret", "id", "pw"});
        REQUIRED.put("use_coupon", new String[]{"issueId", "phone", "token", "ordPrice", "payPrice"});
        REQUIRED.put("use_coupon2", new String[]{"payId", "orgPhone", "orgCode", "ordId", "payPrice"});
        REQUIRED.put("order_history", new String[]{"orderId", "borgCode", "orgPhone", "memPhone"});
        REQUIRED.put("order_history_addr", new String[]{"orderId", "borgCode", "orgPhone", "memPhone",
                "pcode", "streetCode", "lat", "lng"});
        REQUIRED.put("location_permission", new String[]{"phone", "token"});
    }

    private static HttpServer server;
    private static final Map<String, List<Map<String, String>>> received = new HashMap<>();

    /**
     * Starts the server on the port of the given base URL, once.
     */
    public static synchronized void start(String baseUrl) throws IOException {
        if (server != null) {
            return;
        }
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/api/", StubServer::handle);
        server.start();
    }

    /**
     * The forms an endpoint accepted, oldest first.
     */
    public static synchronized List<Map<String, String>> received(String endpoint) {
        return new ArrayList<>(received.getOrDefault(endpoint, new ArrayList<>()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        JSONObject answer;
        try {
            answer = answer(endpoint, form(exchange.getRequestBody()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized JSONObject answer(String endpoint, Map<String, String> form) throws JSONException {
        JSONObject answer = new JSONObject();
        if (endpoint.equals("license")) {
            return answer.put("result", "403").put("message", "licence refused");
        }
        String[] required = REQUIRED.get(endpoint);
        if (required == null) {
            return answer.put("result", "404").put("message", "no endpoint " + endpoint);
        }
        for (String field : required) {
            String value = form.get(field);
            if (value == null || value.isEmpty() || value.equals("null")) {
                return answer.put("result", "400").put("message", "missing " + field);
            }
        }
        if (endpoint.equals("app_info")) {
            JSONObject apps = new JSONObject(appInfo());
            if (!apps.has(form.get("ads"))) {
                return answer.put("result", "404").put("message", "unknown app " + form.get("ads"));
            }
            answer = apps.getJSONObject(form.get("ads"));
        }
        List<Map<String, String>> forms = received.computeIfAbsent(endpoint, k -> new ArrayList<>());
        forms.add(form);
        // The first required field is what the endpoint counts by: the same stamp card, coupon,
        // order or phone seen again raises its count.
        int count = 0;
        for (Map<String, String> seen : forms) {
            if (seen.get(required[0]).equals(form.get(required[0]))) {
                count++;
            }
        }
        return answer.put("result", "200").put(required[0], form.get(required[0])).put("count", count);
    }

    private static String appInfo() {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub_app_info.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
