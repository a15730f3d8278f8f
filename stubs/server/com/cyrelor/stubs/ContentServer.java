package com.cyrelor.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's content server, which can't be had: the store API that
 * com.cyrelor.base.net.ApiClient names (its paths are those of ApiClient's annotations), the files of
 * the works, the cover images and the analytics tracking endpoint. It listens on 127.0.0.1 at the
 * port of API_URL in src/main/assets/app.properties and computes its answers from
 * stubs/data/catalog.json (items by id; "$API/" in it stands for API_URL) and from what it is sent.
 * <p>
 * For tests: {@link #start()} starts it once per JVM. {@link #hits} records every request it got
 * (path, query, Authorization header, body); {@link #hits(String)} those under a path, e.g.
 * "/tracking/" (analytics events) or "/devices" (push token registrations). {@link #users} holds the
 * signed-up users by email (fields id, name, email, password, author).
 */
public final class ContentServer {

    /** One request the server got. */
    public static final class Hit {
        public final String path, query, authorization, body;

        Hit(String path, String query, String authorization, String body) {
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }
    }

    public static final List<Hit> hits = new CopyOnWriteArrayList<>();
    public static final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private static JsonObject catalog;
    /** The tokens handed out at sign-in, to their user's email; the purchase records made, by email. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, JsonArray> purchases = new ConcurrentHashMap<>();

    private static final Map<String, String> KINDS = new HashMap<>();
    private static final String[] REFS = {"objects", "works", "related", "nextWork", "series", "sections"};
    private static final Map<String, JsonObject> items = new HashMap<>();
    private static String base;
    private static HttpServer server;

    static {
        KINDS.put("categories", "category");
        KINDS.put("collections", "collection");
        KINDS.put("bundles", "bundle");
        KINDS.put("works", "work");
        KINDS.put("series", "series");
        KINDS.put("videos", "video");
    }

    private ContentServer() {
    }

    /**
     * Starts the server unless it runs already; returns its base URL (API_URL). A server that another
     * copy of this class started (Robolectric loads one per sandbox) is stopped and replaced.
     */
    public static synchronized String start() {
        if (server != null) {
            return base;
        }
        try {
            Object other = System.getProperties().get(ContentServer.class.getName());
            if (other != null) {
                ((HttpServer) other).stop(0);
            }
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream("src/main/assets/app.properties")) {
                properties.load(in);
            }
            base = properties.getProperty("API_URL");
            String text = new String(Files.readAllBytes(new File("stubs/data/catalog.json").toPath()), StandardCharsets.UTF_8);
            catalog = JsonParser.parseString(text.replace("$API/", base)).getAsJsonObject();
            for (JsonElement item : catalog.getAsJsonArray("items")) {
                items.put(item.getAsJsonObject().get("id").getAsString(), item.getAsJsonObject());
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "ContentServer");
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/", ContentServer::handle);
            server.start();
            System.getProperties().put(ContentServer.class.getName(), server);
            return base;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<Hit> hits(String pathPrefix) {
        List<Hit> found = new ArrayList<>();
        for (Hit hit : hits) {
            if (hit.path.startsWith(pathPrefix)) {
                found.add(hit);
            }
        }
        return found;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        hits.add(new Hit(path, query, authorization, body));
        // the email of the user whose token the request bears, or "" for none
        String account = tokens.getOrDefault(String.valueOf(authorization).replaceFirst("(?i)^bearer ", ""), "");
        String[] parts = path.substring(1).split("/");
        try {
            if (path.startsWith("/tracking/")) {
                send(exchange, 204, null);
            } else if (parts[0].equals("content") && parts.length == 3 && parts[2].equals("work.json")) {
                send(exchange, 200, expand(item("work", parts[1]), 2)); // a work's files start with the work itself
            } else if (parts[0].equals("content") || parts[0].equals("images")) {
                sendFile(exchange, new File("stubs/data/" + (parts[0].equals("content") ? "works" : "images")
                        + path.substring(parts[0].length() + 1)));
            } else if (method.equals("GET")) {
                get(exchange, parts, form(query), account);
            } else {
                post(exchange, parts, body, account);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e)));
        }
    }

    private static void get(HttpExchange exchange, String[] parts, Map<String, String> query, String account) throws IOException {
        if (parts[0].equals("config")) {
            send(exchange, 200, catalog.get("config"));
        } else if (parts[0].equals("search")) {
            send(exchange, 200, search(query.getOrDefault("q", "")));
        } else if (parts[0].equals("purchases")) {
            // the user's purchases of any of the SKUs asked for
            JsonArray found = new JsonArray();
            List<String> skus = Arrays.asList(query.getOrDefault("skus", "").split(","));
            for (JsonElement purchase : purchases.getOrDefault(account, new JsonArray())) {
                if (skus.contains(string(purchase.getAsJsonObject(), "skuId"))) {
                    found.add(purchase);
                }
            }
            send(exchange, 200, found);
        } else if (parts[0].equals("user")) {
            send(exchange, 200, new JsonArray()); // no verified purchase makes a subscription
        } else if (parts.length == 3 && parts[0].equals("works") && parts[2].equals("script")) {
            JsonObject work = item("work", parts[1]);
            if (work == null) {
                send(exchange, 404, error("No work " + parts[1]));
            } else if (work.has("paid") && work.get("paid").getAsBoolean()) {
                send(exchange, 403, error("Buy this work to read it"));
            } else {
                exchange.getResponseHeaders().set("Location", base + "content/" + parts[1] + "/");
                send(exchange, 302, null);
            }
        } else if (parts.length == 2 && KINDS.containsKey(parts[0]) && item(KINDS.get(parts[0]), parts[1]) != null) {
            boolean rows = parts[0].equals("categories") || parts[0].equals("collections");
            JsonObject found = expand(item(KINDS.get(parts[0]), parts[1]), rows ? 3 : 2).getAsJsonObject();
            send(exchange, 200, parts[0].equals("collections") ? asCollection(found) : found);
        } else {
            send(exchange, 404, error("Not found"));
        }
    }

    private static void post(HttpExchange exchange, String[] parts, String body, String account) throws IOException {
        String route = String.join("/", parts);
        if (route.equals("devices")) {
            send(exchange, 200, new JsonObject());
        } else if (route.equals("purchases")) {
            // a free SKU gets a purchase record; the server holds no key, so its receipt is unsigned
            String sku = JsonParser.parseString(body).getAsJsonObject().get("sku").getAsString();
            boolean free = false;
            for (JsonObject item : items.values()) {
                free |= item.has("skus") && item.getAsJsonArray("skus").contains(new JsonPrimitive(sku))
                        && !(item.has("paid") && item.get("paid").getAsBoolean());
            }
            JsonObject purchase = new JsonObject();
            purchase.addProperty("skuId", sku);
            purchase.addProperty("type", "free");
            purchase.addProperty("json", body);
            purchase.addProperty("receipt", "");
            if (free && !account.isEmpty()) {
                purchases.computeIfAbsent(account, email -> new JsonArray()).add(purchase);
            }
            send(exchange, free ? 200 : 403, free ? purchase : error("Not a free product"));
        } else if (parts[0].equals("purchases")) {
            send(exchange, 403, error("Store receipts can't be verified here"));
        } else if (route.equals("users")) {
            signUp(exchange, JsonParser.parseString(body).getAsJsonObject());
        } else if (route.equals("users/signin")) {
            Map<String, String> form = form(body);
            JsonObject user = users.get(form.getOrDefault("email", ""));
            if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
                send(exchange, 401, error("Wrong email or password"));
            } else {
                JsonObject answer = publicUser(user);
                answer.addProperty("token", UUID.randomUUID().toString());
                tokens.put(answer.get("token").getAsString(), user.get("email").getAsString());
                send(exchange, 200, answer);
            }
        } else if (route.equals("users/reset")) {
            String email = JsonParser.parseString(body).getAsJsonObject().get("email").getAsString();
            send(exchange, users.containsKey(email) ? 200 : 404,
                    users.containsKey(email) ? new JsonObject() : error("No account for " + email));
        } else {
            send(exchange, 404, error("Not found"));
        }
    }

    private static void signUp(HttpExchange exchange, JsonObject params) throws IOException {
        String email = string(params, "email");
        String password = string(params, "password");
        String name = string(params, "userName");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty() || name.isEmpty()
                || users.containsKey(email)) {
            send(exchange, 400, error("Bad request"));
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", "u-" + (users.size() + 1));
        user.addProperty("name", name);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("author", catalog.getAsJsonArray("authors").contains(params.get("email")));
        users.put(email, user);
        send(exchange, 200, publicUser(user));
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    /** The works, series, videos and bundles whose names contain the query, as one section. */
    private static JsonObject search(String query) {
        JsonArray found = new JsonArray();
        String q = query.toLowerCase(Locale.ROOT);
        for (JsonElement element : catalog.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            String names = (string(item, "name") + " " + string(item, "fullName") + " " + string(item, "subName"))
                    .toLowerCase(Locale.ROOT);
            if (string(item, "type").matches("work|series|video|bundle") && names.contains(q)) {
                found.add(expand(item, 1));
            }
        }
        JsonObject results = new JsonObject();
        results.addProperty("id", "search");
        results.addProperty("type", "collection");
        results.addProperty("name", query);
        JsonArray sections = new JsonArray();
        if (found.size() > 0) {
            JsonObject section = new JsonObject();
            section.addProperty("id", "search-results");
            section.addProperty("type", "category");
            section.addProperty("name", query);
            section.add("objects", found);
            section.add("layout", catalog.getAsJsonObject("layouts").get("row"));
            sections.add(section);
        }
        results.add("sections", sections);
        return results;
    }

    /** A collection answers its objects as sections if they are all categories, else itself as the one section. */
    private static JsonObject asCollection(JsonObject collection) {
        JsonArray sections = new JsonArray();
        for (JsonElement object : collection.getAsJsonArray("objects")) {
            if (string(object.getAsJsonObject(), "type").matches("category|collection")) {
                sections.add(object);
            }
        }
        if (sections.size() < collection.getAsJsonArray("objects").size()) {
            sections = new JsonArray();
            sections.add(collection.deepCopy());
        }
        collection.add("sections", sections);
        return collection;
    }

    /** An item (or an id) with the items it refers to filled in, {@code depth} levels deep; a layout by its name. */
    private static JsonElement expand(JsonElement element, int depth) {
        if (element.isJsonPrimitive()) {
            element = items.get(element.getAsString());
            if (element == null) {
                return JsonNull.INSTANCE;
            }
        }
        JsonObject item = element.getAsJsonObject().deepCopy();
        if (item.has("layout") && item.get("layout").isJsonPrimitive()) {
            item.add("layout", catalog.getAsJsonObject("layouts").get(item.get("layout").getAsString()));
        }
        for (String key : REFS) {
            JsonElement value = item.remove(key);
            if (value == null || depth == 0) {
                continue;
            }
            if (value.isJsonArray()) {
                JsonArray list = new JsonArray();
                for (JsonElement entry : value.getAsJsonArray()) {
                    list.add(expand(entry, depth - 1));
                }
                item.add(key, list);
            } else {
                item.add(key, expand(value, depth - 1));
            }
        }
        return item;
    }

    private static JsonObject item(String type, String id) {
        JsonObject item = items.get(id);
        return item != null && string(item, "type").equals(type) ? item : null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", message);
        return error;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return fields;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, error("No file " + file.getName()));
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
