/*
 * Wraps every backend call in a blocking JDK HttpClient request: each public method builds a path
 * and an optional Gson body, then goes through get or post, which attach the player's bearer token
 * when one is stored, and send, which turns any non-2xx status or blank body into an ApiException.
 * Replies are parsed as JSON objects; mutating calls must also pass requireSuccess, which accepts
 * either success=true or one of several known reply shapes. Listing feeds are mapped into Page
 * records by parsePage. Sessions are kept by the shared TokenManager: login stores a token, and a
 * 401 reply or a logout removes it.
 */
package com.pribetec.bazzar.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pribetec.bazzar.auctionhouse.model.Listing;
import com.pribetec.bazzar.util.Crypto;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * HTTP client for the Bazzar backend API. Balances, listings, auth and the shop
 * catalog live in the backend — this class only transports requests and parses responses.
 *
 * <p>Every method is synchronous.</p>
 */
public final class BackendClient {

    /**
     * The single checked error type raised for transport failures, bad status codes, malformed
     * JSON and rejected operations; its message is what callers get to show.
     */
    public static final class ApiException extends Exception {
        public ApiException(String message) { super(message); }
    }

    /**
     * version is the feed version from the backend (0 when absent), which pollFirstPage takes back
     * as its since parameter.
     */
    public record Page(List<Listing> items, int total, int totalPages, int version) {}

    /**
     * costOrGain holds the cost for shopBuy and the gain for shopSell.
     */
    public record ShopResult(double balance, double costOrGain, int amount,
                             String material, String itemId) {}

    /** Result of a health probe: whether the backend is healthy and what version it reports. */
    public record HealthResult(boolean healthy, String version) {}

    /**
     * The same 30 s limit applies both to connecting and to each whole request. A long-poll gets
     * it on top of the wait it asks the backend for.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final HttpClient http;
    private final String baseUrl;
    /**
     * Shared with the services through tokenManager(); it holds only in-memory sessions.
     */
    private final TokenManager tokenManager;

    public BackendClient(String baseUrl) {
        // Redirects are not followed, so a 3xx reply reaches send and is reported as a
        // configuration error instead of being sent on to another host.
        this.http = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.tokenManager = new TokenManager();
    }

    public TokenManager tokenManager() { return tokenManager; }

    public void recordPlayer(UUID uuid, String lastKnownName) {
        tokenManager.recordPlayer(uuid, lastKnownName);
    }

    public boolean hasActiveSession(UUID uuid) {
        return tokenManager.hasActiveSession(uuid);
    }

    public void logout(UUID uuid) {
        tokenManager.invalidate(uuid);
    }

    /**
     * Best-effort server-side JWT invalidation. Calls POST /auth/logout with the player's
     * current access token, then ALWAYS clears the local session — even if the network call
     * fails, so a backend outage can never leave a stale token usable on the client.
     */
    public void revokeSession(UUID uuid) {
        if (uuid == null) return;
        try {
            // The finally below runs even if reading the token or building the request throws, so
            // the local session is removed in every case.
            String token = tokenManager.getToken(uuid);
            if (token != null && !token.isBlank()) {
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(baseUrl + "/auth/logout"))
                        .timeout(TIMEOUT)
                        .header("Authorization", "Bearer " + token)
                        .POST(HttpRequest.BodyPublishers.noBody())
                        .build();
                try {
                    http.send(req, HttpResponse.BodyHandlers.discarding());
                } catch (Exception ignored) {
                    // Swallow — local invalidation below guarantees revocation from our POV.
                }
            }
        } finally {
            tokenManager.invalidate(uuid);
        }
    }

    public void shutdown() {
        tokenManager.clear();
    }

    // ── Balance ────────────────────────────────────────────────────────────

    /** GET /balance?player= ; returns the player's current balance. */
    public double getBalance(UUID player) throws Exception {
        // The player is passed both as a query parameter and as the auth key; a reply without a
        // balance field throws instead of returning 0.
        String body = get("/balance?player=" + player, player);
        JsonObject root = parseObject(body);
        if (!root.has("balance")) throw new ApiException("missing balance in response");
        return root.get("balance").getAsDouble();
    }

    /**
     * Deprecated direct balance mutation; always fails. Balances are changed via the
     * shop/auction endpoints.
     *
     * @deprecated use shopBuy/shopSell
     */
    @Deprecated
    public double changeBalance(UUID player, String playerName, double delta) throws Exception {
        throw new ApiException("POST /balance/change has been removed — use shopBuy/shopSell (server-authoritative)");
    }

    // ── Auction house ──────────────────────────────────────────────────────

    /** GET /items (first page). Optionally passes the player. */
    public Page fetchFirstPage(UUID player) throws Exception {
        // Every listing fetch asks for page 0 with 45 entries; the player query parameter is added
        // only when a player is given.
        StringBuilder path = new StringBuilder("/items?page=0&pageSize=45");
        if (player != null) path.append("&player=").append(player);
        return parsePage(get(path.toString(), player));
    }

    /** GET /items/bought — items bought by the player. */
    public Page fetchBought(UUID player) throws Exception {
        // No player query parameter is sent here; the player only selects the bearer token.
        return parsePage(get("/items/bought?page=0&pageSize=45", player));
    }

    /** GET /items/active — active listings for the player. */
    public Page fetchActive(UUID player) throws Exception {
        return parsePage(get("/items/active?page=0&pageSize=45", player));
    }

    /** GET /items/history */
    public Page fetchHistory(UUID player) throws Exception {
        return parsePage(get("/items/history?page=0&pageSize=45", player));
    }

    /** GET /items/poll — version-aware long-poll of the listing feed. */
    public Page pollFirstPage(UUID player, int since, int timeoutSeconds) throws Exception {
        StringBuilder path = new StringBuilder("/items/poll?page=0&pageSize=45");
        if (player != null) path.append("&player=").append(player);
        // A negative since is sent as 0, and the wait is clamped to 1–60 s: timeoutSeconds 90
        // gives wait 60 and a request timeout of 30 + 60 = 90 s, while 0 gives wait 1 and 31 s.
        path.append("&since=").append(Math.max(0, since));
        int wait = Math.max(1, Math.min(60, timeoutSeconds));
        path.append("&timeout=").append(wait);
        return parsePage(get(path.toString(), player, TIMEOUT.plusSeconds(wait)));
    }

    /** POST /items/add — create a listing. */
    public void sell(UUID seller, String playerName, String material, int amount, double price)
            throws Exception {
        sell(seller, playerName, material, amount, price, "player", "survival");
    }

    /** POST /items/add — create a listing with provenance source/origin. */
    public void sell(UUID seller, String playerName, String material, int amount, double price,
                     String source, String origin) throws Exception {
        // Forwards to TokenManager.recordPlayer, which stores nothing.
        recordPlayer(seller, playerName);
        JsonObject body = new JsonObject();
        // Values are trimmed and case-normalized with Locale.ROOT: " diamond " becomes "DIAMOND",
        // and a null source or origin falls back to "player" or "survival".
        body.addProperty("material", material == null ? "" : material.trim().toUpperCase(Locale.ROOT));
        body.addProperty("amount", amount);
        body.addProperty("price", price);
        body.addProperty("source", source == null ? "player" : source.trim().toLowerCase(Locale.ROOT));
        body.addProperty("origin", origin == null ? "survival" : origin.trim().toLowerCase(Locale.ROOT));
        JsonObject root = parseObject(post("/items/add", body, seller));
        requireSuccess(root);
    }

    /** POST /items/buy — buy a listing; returns new balance if provided. */
    public double buy(UUID buyer, String buyerName, long wantedId) throws Exception {
        recordPlayer(buyer, buyerName);
        JsonObject body = new JsonObject();
        body.addProperty("wantedId", wantedId);
        JsonObject root = parseObject(post("/items/buy", body, buyer));
        requireSuccess(root);
        // A success reply without a balance gives 0.0, which callers cannot tell apart from a real
        // zero balance.
        return root.has("balance") ? root.get("balance").getAsDouble() : 0.0;
    }

    /** POST /items/retrieve — seller reclaims a listing. */
    public JsonObject retrieve(UUID seller, long wantedId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("wantedId", wantedId);
        JsonObject root = parseObject(post("/items/retrieve", body, seller));
        requireSuccess(root);
        return root;
    }

    // ── Auth ───────────────────────────────────────────────────────────────

    /** GET /auth/status?player=UUID */
    public boolean isRegistered(UUID player) throws Exception {
        // Sent with a null player, so no Authorization header goes out and a 401 here does not
        // clear anyone's session.
        JsonObject root = parseObject(get("/auth/status?player=" + player, null));
        return root.has("registered") && root.get("registered").getAsBoolean();
    }

    /** POST /auth/register */
    public void register(UUID player, String playerName, String plaintextPassword) throws Exception {
        // Sent with a null player, so no token is attached and none is needed.
        recordPlayer(player, playerName);
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", player.toString());
        body.addProperty("player_name", playerName);
        body.addProperty("password", plaintextPassword);
        JsonObject root = parseObject(post("/auth/register", body, null));
        requireSuccess(root);
    }

    /** POST /auth/login — stores the JWT in the in-memory token manager. */
    public void login(UUID player, String plaintextPassword) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", player.toString());
        body.addProperty("password", plaintextPassword);
        JsonObject root = parseObject(post("/auth/login", body, null));
        requireSuccess(root);
        // A reply that passes requireSuccess but has no token still fails, so a session is never
        // stored without one.
        if (!root.has("token")) throw new ApiException("backend login did not return a token");
        String token = root.get("token").getAsString();
        // 86400 s (one day) is only the fallback; TokenManager.setToken prefers the token's own
        // exp claim when it can read it.
        long expiresInSeconds = root.has("expires_in") ? root.get("expires_in").getAsLong() : 86400L;
        tokenManager.setToken(player, token, expiresInSeconds);
    }

    /** POST /auth/change */
    public void changePassword(UUID player, String oldPlaintext, String newPlaintext) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("old_password", oldPlaintext);
        body.addProperty("new_password", newPlaintext);
        // Authenticated with the player's current token; a 401 reply ends that session in send.
        JsonObject root = parseObject(post("/auth/change", body, player));
        requireSuccess(root);
    }

    // ── Shop catalog ──────────────────────────────────────────────────────────

    /** GET /shop/catalog — public catalog; the response must contain items. */
    public JsonObject fetchShopCatalog() throws Exception {
        // Fetched without a token; the items check replaces requireSuccess for this read.
        JsonObject root = parseObject(get("/shop/catalog", null));
        if (!root.has("items")) throw new ApiException("shop catalog missing items");
        return root;
    }

    /** POST /shop/catalog/reload — admin reload. */
    public void reloadShopCatalog(UUID admin) throws Exception {
        // An empty object is posted so that the request carries a JSON body, and the admin's token
        // is attached.
        JsonObject root = parseObject(post("/shop/catalog/reload", new JsonObject(), admin));
        requireSuccess(root);
    }

    // ── Shop transactions ─────────────────────────────────────────────────────

    /** POST /shop/buy — returns ShopResult on success. */
    public ShopResult shopBuy(UUID player, String playerName, String itemId, int amount) throws Exception {
        recordPlayer(player, playerName);
        JsonObject body = new JsonObject();
        body.addProperty("itemId", itemId);
        body.addProperty("amount", amount);
        JsonObject root = parseObject(post("/shop/buy", body, player));
        requireSuccess(root);
        // Missing fields fall back to defaults: balance and cost become 0.0, amount and itemId
        // keep the requested values, and material becomes "".
        double balance = root.has("balance") ? root.get("balance").getAsDouble() : 0.0;
        double cost    = root.has("cost")    ? root.get("cost").getAsDouble()    : 0.0;
        int    amt     = root.has("amount")  ? root.get("amount").getAsInt()     : amount;
        String mat     = root.has("material") && !root.get("material").isJsonNull()
                ? root.get("material").getAsString() : "";
        String id      = root.has("itemId")  && !root.get("itemId").isJsonNull()
                ? root.get("itemId").getAsString() : itemId;
        return new ShopResult(balance, cost, amt, mat, id);
    }

    /** POST /shop/sell — returns ShopResult on success. */
    public ShopResult shopSell(UUID player, String playerName, String itemId, int amount) throws Exception {
        recordPlayer(player, playerName);
        JsonObject body = new JsonObject();
        body.addProperty("itemId", itemId);
        body.addProperty("amount", amount);
        JsonObject root = parseObject(post("/shop/sell", body, player));
        requireSuccess(root);
        // Same fallbacks as shopBuy, with gain read in place of cost.
        double balance = root.has("balance") ? root.get("balance").getAsDouble() : 0.0;
        double gain    = root.has("gain")    ? root.get("gain").getAsDouble()    : 0.0;
        int    amt     = root.has("amount")  ? root.get("amount").getAsInt()     : amount;
        String mat     = root.has("material") && !root.get("material").isJsonNull()
                ? root.get("material").getAsString() : "";
        String id      = root.has("itemId")  && !root.get("itemId").isJsonNull()
                ? root.get("itemId").getAsString() : itemId;
        return new ShopResult(balance, gain, amt, mat, id);
    }

    // ── Health ───────────────────────────────────────────────────────────────

    /** GET /health — returns whether the backend is healthy and what version it reports. */
    public HealthResult checkHealth() throws Exception {
        JsonObject root = parseObject(get("/health", null));
        // A reply without a healthy field counts as unhealthy, and a missing or null version
        // becomes "".
        boolean healthy = root.has("healthy") && root.get("healthy").getAsBoolean();
        String version = root.has("version") && !root.get("version").isJsonNull()
                ? root.get("version").getAsString()
                : "";
        return new HealthResult(healthy, version);
    }

    // ── Stats ────────────────────────────────────────────────────────────────

    /** GET /stats?player= */
    public JsonObject getStats(UUID player) throws Exception {
        // The reply is returned as any JSON object; no requireSuccess check is applied.
        return parseObject(get("/stats?player=" + player, player));
    }

    // ── HTTP transport ─────────────────────────────────────────────────────

    private String get(String path, UUID player) throws Exception {
        // The default 30 s request timeout applies to every GET except the long-poll.
        return get(path, player, TIMEOUT);
    }

    /** A GET whose whole request may take the given time. */
    private String get(String path, UUID player, Duration timeout) throws Exception {
        // The player is used both to pick the bearer token and, in send, to clear that token on a
        // 401.
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(timeout)
                .GET();
        attachAuth(b, player);
        return send(b.build(), player);
    }

    private String post(String path, JsonObject body, UUID player) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json");
        attachAuth(b, player);
        // A null body is sent as "{}".
        String bodyStr = body == null ? "{}" : body.toString();
        b.POST(HttpRequest.BodyPublishers.ofString(bodyStr));
        return send(b.build(), player);
    }

    /**
     * No header is added for a null player or when TokenManager has no live token, because
     * getToken returns null for expired sessions; the backend then decides whether to answer 401.
     */
    private void attachAuth(HttpRequest.Builder builder, UUID player) {
        if (player == null) return;
        String t = tokenManager.getToken(player);
        if (t != null && !t.isBlank()) builder.header("Authorization", "Bearer " + t);
    }

    private String send(HttpRequest request, UUID player) throws Exception {
        HttpResponse<String> response;
        try {
            // Connection, timeout and interrupt failures all surface as a single "Failed to reach
            // backend" ApiException.
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new ApiException("Failed to reach backend: " + Crypto.sanitize(e.getMessage()));
        }
        int status = response.statusCode();
        // The body is trimmed once here, so both the blank check and the JSON parsing see the
        // trimmed text.
        String body = response.body() == null ? "" : response.body().trim();
        // A 401 is checked before the general 4xx case so that it also drops the stored session,
        // forcing the player to log in again.
        if (status == 401) {
            if (player != null) tokenManager.invalidate(player);
            JsonObject err = tryParseObject(body);
            String msg = err != null ? message(err) : "Authentication required or token expired. Use /bazzar login.";
            throw new ApiException(Crypto.sanitize(msg));
        }
        // Reachable only because redirects are not followed; the hint points at the base URL
        // setting.
        if (status >= 300 && status < 400) {
            throw new ApiException("Backend redirected (HTTP " + status + ") — check API_URL configuration.");
        }
        // For 4xx and 5xx replies the backend's message or error field is preferred; the generic
        // text with the status is used only when the body is not a JSON object.
        if (status >= 400 && status < 500) {
            JsonObject err = tryParseObject(body);
            String msg = err != null ? message(err) : "Backend rejected request (HTTP " + status + ")";
            throw new ApiException(Crypto.sanitize(msg));
        }
        if (status >= 500) {
            JsonObject err = tryParseObject(body);
            String msg = err != null ? message(err) : "Backend internal error (HTTP " + status + ")";
            throw new ApiException(Crypto.sanitize(msg));
        }
        // A 2xx reply with an empty body is still an error, since every caller parses the result
        // as an object.
        if (body.isBlank()) {
            throw new ApiException("Empty response from backend (HTTP " + status + ")");
        }
        return body;
    }

    // ── JSON helpers ─────────────────────────────────────────────────────────

    private static JsonObject tryParseObject(String json) {
        // Returns null instead of throwing, so error bodies that are plain text or arrays still
        // yield the generic status message.
        if (json == null || json.isBlank()) return null;
        try {
            JsonElement el = new JsonParser().parse(json);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Every failure becomes an ApiException: a blank text, a JSON value that is not an object, or
     * text that does not parse.
     */
    private static JsonObject parseObject(String json) throws Exception {
        if (json == null || json.isBlank()) throw new ApiException("empty response from backend");
        try {
            JsonElement el = new JsonParser().parse(json);
            if (!el.isJsonObject()) {
                throw new ApiException("invalid response from backend: expected JSON object but got " + el);
            }
            return el.getAsJsonObject();
        } catch (ApiException ae) {
            // Rethrown as is, so the more specific "expected JSON object" message is not replaced
            // by the generic one below.
            throw ae;
        } catch (Exception e) {
            throw new ApiException("invalid JSON response from backend");
        }
    }

    /**
     * Decides whether a parsed reply counts as success, and throws an ApiException carrying the
     * reply's message otherwise.
     */
    private static void requireSuccess(JsonObject root) throws ApiException {
        // Guard: explicit success field takes priority — backend must set success=true.
        if (root.has("success")) {
            JsonElement v = root.get("success");
            if (v != null && !v.isJsonNull() && v.getAsBoolean()) return;
            throw new ApiException(message(root));
        }
        // Fallback for responses without a success field:
        // error/statusCode >= 400 reject; token/uuid/items/balance/registered/totalListings/status=ok accept.
        if (root.has("error") || (root.has("statusCode") && root.get("statusCode").getAsInt() >= 400)) {
            throw new ApiException(message(root));
        }
        // Example: {"balance": 12.5} with no success field is accepted, {"statusCode": 404} is
        // rejected, and {"status": "OK"} is accepted because the match ignores case.
        if (root.has("token") || root.has("uuid") || root.has("items") || root.has("balance")
                || root.has("registered") || root.has("totalListings") || root.has("total_listings")
                || (root.has("status") && "ok".equalsIgnoreCase(root.get("status").getAsString()))) {
            return;
        }
        // Unknown shape with no success field → reject.
        throw new ApiException(message(root));
    }

    /**
     * A blank message falls through to error, and when neither field is usable a fixed text is
     * returned.
     */
    private static String message(JsonObject root) {
        if (root.has("message") && !root.get("message").isJsonNull()) {
            String m = root.get("message").getAsString();
            if (!m.isBlank()) return m;
        }
        if (root.has("error") && !root.get("error").isJsonNull()) {
            return root.get("error").getAsString();
        }
        return "backend rejected the request";
    }

    /**
     * Entries in items that are not objects are skipped; a missing items field gives an empty
     * list.
     */
    private Page parsePage(String json) throws Exception {
        JsonObject root = parseObject(json);
        List<Listing> listings = new ArrayList<>();
        JsonArray array = root.has("items") ? root.getAsJsonArray("items") : null;
        if (array != null) {
            for (JsonElement element : array) {
                if (!element.isJsonObject()) continue;
                JsonObject o = element.getAsJsonObject();
                String id = o.has("id") ? o.get("id").getAsString() : "";
                String seller;
                // The seller is taken from the first non-null field among seller_name, sellerName
                // and seller, or "" when none is set.
                if (o.has("seller_name") && !o.get("seller_name").isJsonNull()) {
                    seller = o.get("seller_name").getAsString();
                } else if (o.has("sellerName") && !o.get("sellerName").isJsonNull()) {
                    seller = o.get("sellerName").getAsString();
                } else if (o.has("seller") && !o.get("seller").isJsonNull()) {
                    seller = o.get("seller").getAsString();
                } else {
                    seller = "";
                }
                String material = o.has("material") && !o.get("material").isJsonNull() ? o.get("material").getAsString() : "";
                // A listing without an amount counts as 1 item, and one without a price counts as
                // 0.0.
                int amount = o.has("amount") ? o.get("amount").getAsInt() : 1;
                double price = o.has("price") ? o.get("price").getAsDouble() : 0.0;
                listings.add(new Listing(id, seller, material, amount, price));
            }
        }
        // Without a total the count of parsed entries is used, and totalPages defaults to 1, with
        // the camelCase key checked before the snake_case one.
        int total = root.has("total") ? root.get("total").getAsInt() : listings.size();
        int totalPages = 1;
        if (root.has("totalPages")) {
            totalPages = root.get("totalPages").getAsInt();
        } else if (root.has("total_pages")) {
            totalPages = root.get("total_pages").getAsInt();
        }
        int version = root.has("version") ? root.get("version").getAsInt() : 0;
        return new Page(listings, total, totalPages, version);
    }
}
