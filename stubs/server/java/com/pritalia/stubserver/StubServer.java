// Stand-in for the proxy API, the visitor API and the sign-in service of the app: one small HTTP
// server seeded from the JSON files of the classpath folder "stubserver/", state kept in memory.
package com.pritalia.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static final String DATA = "stubserver/";
    // VisitorMain names that differ from the User ones
    private static final Map<String, String> VISITOR_MAIN_TO_USER =
            Map.of("birthDay", "birthDate", "addressZipCode", "zipCode");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor;

    private final JsonObject oneConfiguration = load("one-configuration.json").getAsJsonObject();
    private final JsonObject configurations = load("configurations.json").getAsJsonObject();
    private final JsonObject pushConfigurations = load("push-configurations.json").getAsJsonObject();
    // Keyed by pc code ("one" for the One lexical), as the configurations are
    private final JsonObject lexicals = load("lexical.json").getAsJsonObject();
    private final JsonObject serviceCategories = load("services.json").getAsJsonObject();
    private final JsonObject loyalty = load("loyalty.json").getAsJsonObject();
    private final JsonObject offers = load("offers.json").getAsJsonObject();
    private final JsonArray legalTexts = load("legal-texts.json").getAsJsonArray();
    // Each account: access_token, refresh_token, user (the visitor) and optins
    private final JsonArray accounts = load("accounts.json").getAsJsonArray();
    private final JsonArray logs = new JsonArray();
    private int nextOptinId = 1;

    private StubServer(int port) throws IOException {
        for (JsonElement account : accounts) {
            for (JsonElement optin : account.getAsJsonObject().getAsJsonArray("optins")) {
                nextOptinId = Math.max(nextOptinId, optin.getAsJsonObject().get("optinId").getAsInt() + 1);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the given port (0 = any free port). */
    public static StubServer start(int port) {
        try {
            StubServer stubServer = new StubServer(port);
            stubServer.server.start();
            return stubServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static JsonElement load(String name) {
        try (InputStream in = resource(name)) {
            if (in == null) throw new IllegalStateException("Missing data file " + DATA + name);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream resource(String name) {
        return StubServer.class.getClassLoader().getResourceAsStream(DATA + name);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String[] parts = path.split("/");
            String method = exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
            if (parts[0].equals("images") && parts.length == 2 && parts[1].endsWith(".png") && method.equals("GET")) {
                image(exchange, parts[1]);
            } else if (parts[0].equals("proxy")) {
                proxy(exchange, method, parts, base);
            } else if (parts[0].equals("visitor")) {
                visitor(exchange, method, parts);
            } else if (path.equals("auth/token") && method.equals("POST")) {
                token(exchange);
            } else {
                error(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            error(exchange, 500, String.valueOf(e));
        }
    }

    private void proxy(HttpExchange exchange, String method, String[] parts, String base) throws IOException {
        String route = method + " " + String.join("/", parts);
        if (route.equals("GET proxy/one/configuration")) {
            json(exchange, 200, oneConfiguration, base);
        } else if (route.equals("GET proxy/one/lexical")) {
            json(exchange, 200, lexicals.get("one"), base);
        } else if (route.equals("POST proxy/logs")) {
            logs.add(body(exchange));
            noContent(exchange);
        } else if (route.equals("GET proxy/logs")) {
            json(exchange, 200, logs, base);
        } else if (parts.length >= 4 && parts[1].equals("centers") && method.equals("GET")) {
            centre(exchange, parts, base);
        } else {
            error(exchange, 404, "Not found");
        }
    }

    private void centre(HttpExchange exchange, String[] parts, String base) throws IOException {
        String pcCode = parts[2];
        String what = parts[3];
        if (what.equals("push") && parts.length == 4) {
            JsonElement salesforce = pushConfigurations.get(pcCode);
            if (salesforce == null) {
                error(exchange, 404, "Unknown centre " + pcCode);
                return;
            }
            JsonObject push = new JsonObject();
            push.addProperty("status", "ok");
            push.add("data", salesforce);
            json(exchange, 200, push, base);
            return;
        }
        if (!configurations.has(pcCode)) {
            error(exchange, 404, "Unknown centre " + pcCode);
        } else if (what.equals("configuration") && parts.length == 4) {
            json(exchange, 200, wrap(configurations.get(pcCode)), base);
        } else if (what.equals("lexical") && parts.length == 4) {
            own(exchange, lexicals, pcCode, base);
        } else if (what.equals("services") && parts.length == 4) {
            own(exchange, serviceCategories, pcCode, base);
        } else if (what.equals("loyalty") && parts.length == 4) {
            own(exchange, loyalty, pcCode, base);
        } else if (what.equals("offers") && parts.length == 5) {
            // Only the centre's own offers are found
            JsonObject offer = offers.has(pcCode) ? find(offers.getAsJsonArray(pcCode), "id", parts[4]) : null;
            if (offer == null) error(exchange, 404, "Unknown offer " + parts[4] + " of " + pcCode);
            else json(exchange, 200, offer, base);
        } else {
            error(exchange, 404, "Not found");
        }
    }

    /** The centre's own entry of the data, else 404. */
    private void own(HttpExchange exchange, JsonObject data, String pcCode, String base) throws IOException {
        if (data.has(pcCode)) json(exchange, 200, data.get(pcCode), base);
        else error(exchange, 404, "No data for centre " + pcCode);
    }

    private void visitor(HttpExchange exchange, String method, String[] parts) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject account = authorization == null || !authorization.startsWith("Bearer ")
                ? null : find(accounts, "access_token", authorization.substring("Bearer ".length()));
        if (account == null) {
            error(exchange, 401, "Unauthorized");
            return;
        }
        JsonObject user = account.getAsJsonObject("user");
        JsonArray optins = account.getAsJsonArray("optins");
        String route = method + " " + String.join("/", parts);
        if (route.equals("GET visitor/me")) {
            json(exchange, 200, wrap(user), "");
        } else if (route.equals("PATCH visitor/me")) {
            // Only the fields sent (Gson leaves out nulls) are applied
            for (Map.Entry<String, JsonElement> field : body(exchange).getAsJsonObject().entrySet()) {
                if (!field.getValue().isJsonNull()) {
                    user.add(VISITOR_MAIN_TO_USER.getOrDefault(field.getKey(), field.getKey()), field.getValue());
                }
            }
            noContent(exchange);
        } else if (route.equals("PUT visitor/me/centers")) {
            JsonObject centre = body(exchange).getAsJsonObject();
            JsonArray centres = user.getAsJsonArray("visitorCenters");
            JsonObject known = find(centres, "pcCode", centre.get("pcCode").getAsString());
            if (known != null) known.add("favorite", centre.get("favorite"));
            else centres.add(centre);
            noContent(exchange);
        } else if (route.equals("GET visitor/legal-texts")) {
            json(exchange, 200, wrap(legalTexts), "");
        } else if (route.equals("GET visitor/me/optins")) {
            // A visitor without optins gets 204, no content
            if (optins.size() == 0) noContent(exchange);
            else json(exchange, 200, wrap(optins), "");
        } else if (route.equals("POST visitor/me/optins")) {
            JsonObject optin = body(exchange).getAsJsonObject();
            optin.addProperty("optinId", nextOptinId++);
            optins.add(optin);
            json(exchange, 200, wrap(optin), "");
        } else if (parts.length == 4 && route.startsWith("DELETE visitor/me/optins/")) {
            JsonObject optin = find(optins, "optinId", parts[3]);
            if (optin == null) {
                error(exchange, 404, "Unknown optin " + parts[3]);
            } else {
                optins.remove(optin);
                noContent(exchange);
            }
        } else if (method.equals("GET") && parts.length == 3 && parts[2].equals("centers")) {
            JsonObject owner = null;
            for (JsonElement element : accounts) {
                JsonObject candidate = element.getAsJsonObject().getAsJsonObject("user");
                if (parts[1].equals(candidate.get("visitorId").getAsString())) owner = candidate;
            }
            if (owner == null) error(exchange, 404, "Unknown visitor " + parts[1]);
            else json(exchange, 200, wrap(owner.get("visitorCenters")), "");
        } else {
            error(exchange, 404, "Not found");
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        JsonElement email = body(exchange).getAsJsonObject().get("email");
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            String userEmail = account.getAsJsonObject("user").get("email").getAsString();
            if (email != null && !email.isJsonNull() && userEmail.equalsIgnoreCase(email.getAsString())) {
                JsonObject tokens = new JsonObject();
                tokens.add("access_token", account.get("access_token"));
                tokens.add("refresh_token", account.get("refresh_token"));
                json(exchange, 200, tokens, "");
                return;
            }
        }
        error(exchange, 401, "Unauthorized");
    }

    private void image(HttpExchange exchange, String name) throws IOException {
        try (InputStream in = resource("images/" + name)) {
            if (in == null) {
                error(exchange, 404, "Unknown image " + name);
                return;
            }
            send(exchange, 200, "image/png", in.readAllBytes());
        }
    }

    /** First object of the array whose member has the given value (compared as text). */
    private static JsonObject find(JsonArray array, String member, String value) {
        for (JsonElement element : array) {
            JsonElement field = element.getAsJsonObject().get(member);
            if (field != null && !field.isJsonNull() && field.getAsString().equals(value)) return element.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject response = new JsonObject();
        response.add("data", data);
        return response;
    }

    private static JsonElement body(HttpExchange exchange) throws IOException {
        JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        return body.isJsonNull() ? new JsonObject() : body;
    }

    /** Image URLs in the data are written "{base}images/..." and take the host the client used. */
    private void json(HttpExchange exchange, int code, JsonElement body, String base) throws IOException {
        String text = gson.toJson(body).replace("{base}", base);
        send(exchange, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        json(exchange, code, body, "");
    }

    private static void noContent(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
