// Stand-in for the Bazzar backend, which is not in this repository: a small HTTP server on
// 127.0.0.1 that does the backend's work in memory, for the tests and for trying the plug-in out.
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in backend: the endpoints that the plug-in's {@code BackendClient} calls, answering
 * JSON. A POST knows its player by the Bearer token (missing, revoked or expired → 401); a GET by
 * its token, else by {@code player=}. Refusals answer {@code {"success":false,"message":…}}.
 *
 * <p>Usage: {@code StandInBackend [port] [catalog] [version]}, by default 8080,
 * {@code src/main/resources/items.json} and the version of {@code target/classes/plugin.yml}.</p>
 */
public final class StandInBackend {

    /** Longest wait of GET /items/poll, in seconds. */
    private static final int MAX_POLL_SECONDS = 60;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Market market;
    private final Tokens tokens = new Tokens();
    private final String version;
    private volatile boolean healthy = true;

    private StandInBackend(HttpServer server, ExecutorService executor, Market market, String version) {
        this.server = server;
        this.executor = executor;
        this.market = market;
        this.version = version;
    }

    /**
     * Starts a backend on 127.0.0.1.
     *
     * @param port    the port, 0 for any free one
     * @param catalog the shop catalog file, {@code {"items":[{id, material, category, buy, sell}]}}
     * @param version the version that /health reports
     */
    public static StandInBackend start(int port, Path catalog, String version) throws IOException {
        final Market market = new Market(catalog);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A thread per request, so a long poll never holds up the others.
        final ExecutorService executor = Executors.newCachedThreadPool(task -> {
            final Thread thread = new Thread(task, "standin-backend");
            thread.setDaemon(true);
            return thread;
        });
        final StandInBackend backend = new StandInBackend(server, executor, market, version);
        server.createContext("/", backend::handle);
        server.setExecutor(executor);
        server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What /health answers as {@code healthy}. */
    public void setHealthy(boolean healthy) {
        this.healthy = healthy;
    }

    /** Closes the port and ends waiting polls. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final Path catalog = Path.of(args.length > 1 ? args[1] : "src/main/resources/items.json");
        final String version = args.length > 2 ? args[2] : pluginVersion(Path.of("target/classes/plugin.yml"));
        final StandInBackend backend = start(port, catalog, version);
        // The server's dispatcher thread keeps the process alive.
        System.out.println("Stand-in Bazzar backend listening on http://127.0.0.1:" + backend.port()
                + " (version " + version + ", catalog " + catalog + ")");
    }

    /** The version line of the built plugin.yml, else "0". */
    private static String pluginVersion(Path pluginYml) throws IOException {
        if (!Files.exists(pluginYml)) return "0";
        for (final String line : Files.readAllLines(pluginYml)) {
            if (line.startsWith("version:")) return line.substring(8).trim().replaceAll("^['\"]|['\"]$", "");
        }
        return "0";
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            final String path = exchange.getRequestURI().getPath();
            final String token = bearer(exchange);
            if (exchange.getRequestMethod().equals("GET")) {
                answer = get(path, query(exchange.getRequestURI().getRawQuery()), token);
            } else if (exchange.getRequestMethod().equals("POST")) {
                answer = post(path, body(exchange), token);
            } else {
                throw new Refusal(405, "method not allowed: " + exchange.getRequestMethod());
            }
        } catch (Refusal r) {
            status = r.status;
            answer = failure(r.getMessage());
        } catch (InterruptedException e) {
            // stop() ended a waiting poll.
            exchange.close();
            return;
        } catch (RuntimeException e) {
            // Bad JSON, a field of the wrong type, a query number that is not one.
            status = 400;
            answer = failure("malformed request: " + e.getMessage());
        }
        final byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject get(String path, Map<String, String> query, String token)
            throws Refusal, InterruptedException {
        final int page = intParam(query, "page", 0);
        final int pageSize = intParam(query, "pageSize", 45);
        switch (path) {
            case "/health": {
                final JsonObject out = new JsonObject();
                out.addProperty("healthy", healthy);
                out.addProperty("version", version);
                return out;
            }
            case "/auth/status": {
                final JsonObject out = new JsonObject();
                out.addProperty("registered", market.isRegistered(viewer(token, query)));
                return out;
            }
            case "/balance": {
                final JsonObject out = new JsonObject();
                out.addProperty("balance", market.balance(viewer(token, query)));
                return out;
            }
            case "/shop/catalog":
                return market.catalog();
            case "/items":
                return market.page(Market.View.ALL, null, page, pageSize);
            case "/items/active":
                return market.page(Market.View.ACTIVE, viewer(token, query), page, pageSize);
            case "/items/bought":
                return market.page(Market.View.BOUGHT, viewer(token, query), page, pageSize);
            case "/items/history":
                return market.page(Market.View.HISTORY, viewer(token, query), page, pageSize);
            case "/items/poll": {
                final int seconds = Math.max(0, Math.min(MAX_POLL_SECONDS, intParam(query, "timeout", 30)));
                return market.poll(intParam(query, "since", 0), seconds * 1000L, page, pageSize);
            }
            case "/stats":
                return market.stats(viewer(token, query));
            default:
                throw new Refusal(404, "no such endpoint: GET " + path);
        }
    }

    private JsonObject post(String path, JsonObject body, String token) throws Refusal {
        switch (path) {
            case "/auth/register":
                market.register(uuid(text(body, "player_uuid")), text(body, "player_name"), text(body, "password"));
                return success();
            case "/auth/login": {
                final String uuid = uuid(text(body, "uuid"));
                market.checkPassword(uuid, text(body, "password"));
                final JsonObject out = success();
                out.addProperty("token", tokens.issue(uuid));
                out.addProperty("expires_in", Tokens.TTL_SECONDS);
                return out;
            }
            case "/auth/logout":
                player(token);
                tokens.revoke(token);
                return success();
            case "/auth/change":
                market.changePassword(player(token), text(body, "old_password"), text(body, "new_password"));
                return success();
            case "/shop/catalog/reload":
                player(token);
                try {
                    final JsonObject out = success();
                    out.addProperty("count", market.reloadCatalog());
                    return out;
                } catch (IOException e) {
                    throw new Refusal(500, e.getMessage());
                }
            case "/shop/buy":
            case "/shop/sell":
                return market.shop(player(token), text(body, "itemId"), field(body, "amount").getAsInt(),
                        path.equals("/shop/buy"));
            case "/items/add": {
                final long id = market.addListing(player(token), text(body, "material"),
                        field(body, "amount").getAsInt(), field(body, "price").getAsDouble(), text(body, "origin"));
                final JsonObject out = success();
                out.addProperty("id", id);
                return out;
            }
            case "/items/buy":
                return market.buyListing(player(token), field(body, "wantedId").getAsLong());
            case "/items/retrieve":
                return market.retrieve(player(token), field(body, "wantedId").getAsLong());
            default:
                throw new Refusal(404, "no such endpoint: POST " + path);
        }
    }

    /** The player of a POST: its token must be present, genuine, unexpired and not revoked. */
    private String player(String token) throws Refusal {
        if (token == null) throw new Refusal(401, "missing token: log in with /bazzar login");
        return tokens.subject(token);
    }

    /** The player of a GET: its token's, else {@code player=}. */
    private String viewer(String token, Map<String, String> query) throws Refusal {
        Refusal refused = new Refusal(401, "no token and no player given: log in with /bazzar login");
        if (token != null) {
            try {
                return tokens.subject(token);
            } catch (Refusal r) {
                refused = r;
            }
        }
        final String player = query.get("player");
        if (player == null) throw refused;
        return uuid(player);
    }

    private static String bearer(HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        final String token = header.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    /** The request's JSON object; an empty body (POST /auth/logout sends none) counts as {}. */
    private static JsonObject body(HttpExchange exchange) throws IOException {
        final String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (final String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static int intParam(Map<String, String> query, String key, int fallback) {
        final String value = query.get(key);
        return value == null ? fallback : Integer.parseInt(value.trim());
    }

    private static JsonElement field(JsonObject body, String key) throws Refusal {
        final JsonElement value = body.get(key);
        if (value == null || value.isJsonNull()) throw new Refusal(400, "missing " + key);
        return value;
    }

    private static String text(JsonObject body, String key) throws Refusal {
        return field(body, key).getAsString();
    }

    /** The canonical form of a player's UUID. */
    private static String uuid(String text) throws Refusal {
        try {
            return UUID.fromString(text.trim()).toString();
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, "not a player UUID: " + text);
        }
    }

    private static JsonObject success() {
        final JsonObject out = new JsonObject();
        out.addProperty("success", true);
        return out;
    }

    private static JsonObject failure(String message) {
        final JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.addProperty("message", message);
        return out;
    }
}
