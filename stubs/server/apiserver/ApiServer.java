// Replacement of the app's API server (stand-in, stubs/): a small working server on loopback that
// keeps users and credit products from stubs/data/*.json, checks access tokens, stores user updates,
// records screen views and purchase transactions, and serves the info pages as small HTML pages.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final Pattern USER_PATH = Pattern.compile("/users/(\\d+)(/screen_views)?");
    private static final Pattern INFO_PATH = Pattern.compile("/info/[^/]+/(subscription|terms)");

    private final int port;
    private final String defaultRegion;
    private final JsonArray products;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final List<JsonObject> transactions = new ArrayList<>();
    private final List<Integer> screenViews = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public ApiServer(int port) {
        this.port = port;
        JsonObject seed = load("/products.json").getAsJsonObject();
        defaultRegion = seed.get("default_region").getAsString();
        products = seed.getAsJsonArray("products");
        for (JsonElement e : load("/users.json").getAsJsonArray()) {
            users.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
        }
    }

    public synchronized JsonObject user(int id) {
        JsonObject u = users.get(id);
        return u == null ? null : u.deepCopy();
    }

    public synchronized List<JsonObject> transactions() {
        List<JsonObject> copy = new ArrayList<>();
        transactions.forEach(t -> copy.add(t.deepCopy()));
        return copy;
    }

    public synchronized List<Integer> screenViews() {
        return new ArrayList<>(screenViews);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Matcher m = USER_PATH.matcher(path);
            Matcher info = INFO_PATH.matcher(path);
            synchronized (this) {
                if (method.equals("GET") && path.equals("/credit_products")) {
                    creditProducts(ex);
                } else if (method.equals("POST") && path.equals("/iap_transactions")) {
                    transaction(ex, body);
                } else if (method.equals("GET") && info.matches()) {
                    infoPage(ex, info.group(1));
                } else if (m.matches() && (m.group(2) == null ? method.matches("GET|PUT") : method.equals("POST"))) {
                    userRequest(ex, method, Integer.parseInt(m.group(1)), body);
                } else {
                    send(ex, 404, error("not found"));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, error("bad request: " + e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void creditProducts(HttpExchange ex) throws IOException {
        String region = param(ex, "region");
        region = region == null || region.isEmpty() ? defaultRegion : region;
        JsonArray result = new JsonArray();
        for (JsonElement e : products) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("product_type").getAsString().equals(param(ex, "type")) && p.get("region").getAsString().equals(region)) {
                result.add(p);
            }
        }
        send(ex, 200, result);
    }

    private void userRequest(HttpExchange ex, String method, int id, String body) throws IOException {
        JsonObject stored = users.get(id);
        if (stored == null) {
            send(ex, 404, error("unknown user"));
        } else if (tokenUser(ex) != stored) {
            send(ex, 401, error("invalid token"));
        } else if (method.equals("POST")) {
            screenViews.add(id);
            send(ex, 204, null);
        } else {
            if (method.equals("PUT")) {
                for (Map.Entry<String, JsonElement> e : GSON.fromJson(body, JsonObject.class).entrySet()) {
                    if (!e.getKey().equals("id") && !e.getValue().isJsonNull()) {
                        stored.add(e.getKey(), e.getValue());
                    }
                }
            }
            send(ex, 200, stored);
        }
    }

    private void transaction(HttpExchange ex, String body) throws IOException {
        JsonObject user = tokenUser(ex);
        if (user == null) {
            send(ex, 401, error("invalid token"));
            return;
        }
        JsonObject t = GSON.fromJson(body, JsonObject.class);
        String productId = string(t, "product_id");
        JsonObject product = null;
        for (JsonElement e : products) {
            if (e.getAsJsonObject().get("product_id").getAsString().equals(productId)) {
                product = e.getAsJsonObject();
            }
        }
        if (product == null) {
            send(ex, 422, error("unknown product"));
            return;
        }
        transactions.add(t);
        JsonObject powerAccount = new JsonObject();
        powerAccount.addProperty("product_id", productId);
        user.addProperty("is_power_account", true);
        user.add("power_account", powerAccount);
        user.addProperty("power_account_token", string(t, "purchase_token"));
        user.addProperty("plan", productId);
        user.addProperty("is_plus", true);
        user.addProperty("auto_renew", "recurring".equals(string(t, "purchase_type")));
        long days = product.get("days").getAsLong();
        user.addProperty("plus_expiry_date", DATE.format(OffsetDateTime.now(ZoneOffset.UTC).plusDays(days).withNano(0)));
        send(ex, 200, user);
    }

    private void infoPage(HttpExchange ex, String page) throws IOException {
        String title = page.equals("terms") ? "Terms of use" : "Subscription terms";
        String language = param(ex, "language_preference");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + (language == null ? "" : "<p>Language: "
                + language.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>") + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject tokenUser(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        for (JsonObject u : users.values()) {
            if (token != null && token.equals(string(u, "access_token"))) {
                return u;
            }
        }
        return null;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String param(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JsonElement load(String resource) {
        try (InputStream in = ApiServer.class.getResourceAsStream(resource)) {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonElement.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
