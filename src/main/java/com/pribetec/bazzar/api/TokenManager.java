package com.pribetec.bazzar.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pribetec.bazzar.util.Crypto;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory JWT token manager for Bazzar backend sessions.
 *
 * <p>Tokens are never persisted to disk. On server restart, all sessions stored here
 * are lost; a player who was logged in before a restart must run {@code /bazzar login} again.</p>
 *
 * <p>{@link #getToken(UUID)} checks the session's expiry on every read and refuses (and evicts)
 * expired tokens, forcing re-auth.</p>
 *
 * <p>Thread-safe — wraps a {@link ConcurrentHashMap}.</p>
 */
public final class TokenManager {

    /** Small safety margin subtracted from the JWT expiry so we never send a token that is seconds from dying. */
    private static final long LEEWAY_MILLIS = 60_000L;

    /**
     * Immutable. setToken replaces the whole entry instead of updating it.
     */
    private static final class Session {
        final String token;
        final long expiresAtMillis;
        Session(String token, long expiresAtMillis) {
            this.token = token;
            this.expiresAtMillis = expiresAtMillis;
        }
        boolean isExpired() {
            // Counts as expired 60 s early. For example, an expiry of 1,000,000 ms reads as
            // expired from 940,000 ms.
            return System.currentTimeMillis() >= expiresAtMillis - LEEWAY_MILLIS;
        }
    }

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public TokenManager() {}

    /**
     * No-op kept for call-site compatibility. With in-memory-only tokens there is nothing to
     * cache here.
     */
    public void recordPlayer(UUID uuid, String lastKnownName) {
        // stateless: no-op.
    }

    /**
     * Store a token received from the backend login endpoint, keyed by the authenticated UUID.
     * Expiry is read from the JWT {@code exp} claim when present; otherwise the provided TTL
     * is applied as a fallback.
     */
    public void setToken(UUID uuid, String token, long ttlSeconds) {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(token, "token");
        // Prefers the token's own exp claim. ttlSeconds is used only when that cannot be read.
        long expMillis = extractExpiryMillis(token, ttlSeconds);
        // Replaces any previous session for this UUID.
        sessions.put(uuid, new Session(token, expMillis));
    }

    /**
     * Retrieve the in-memory access token for the given player UUID. Returns null if it was
     * never stored, was invalidated, or has expired — in the last case the stale entry is
     * evicted so callers must re-authenticate.
     */
    public String getToken(UUID uuid) {
        if (uuid == null) return null;
        Session s = sessions.get(uuid);
        if (s == null || s.isExpired()) {
            // Evicts the expired entry read here; a session stored since then stays.
            sessions.remove(uuid, s);
            return null;
        }
        return s.token;
    }

    /**
     * Resolve the JWT for the command sender. Kept for call-site compatibility;
     * semantically identical to {@link #getToken(UUID)}.
     *
     * @param senderUuid The UUID of the command sender (player only).
     * @return The access token, or null if the sender hasn't logged in this session.
     */
    public String resolveToken(UUID senderUuid) {
        return getToken(senderUuid);
    }

    /** Returns true if the UUID has a stored, non-expired in-memory session. */
    public boolean hasActiveSession(UUID uuid) {
        if (uuid == null) return false;
        Session s = sessions.get(uuid);
        if (s == null || s.isExpired()) {
            sessions.remove(uuid, s);
            return false;
        }
        return true;
    }

    /** Remove a player's in-memory session. */
    public void invalidate(UUID uuid) {
        if (uuid != null) sessions.remove(uuid);
    }

    public void clear() { sessions.clear(); }

    // ── JWT claim parsing (exp only) ─────────────────────────────────────────

    private static JsonElement parseJson(String json) {
        return new JsonParser().parse(json);
    }

    /**
     * Read the {@code exp} claim of a JWT (base64url payload). Falls back to now + ttlSeconds
     * (at least 60 seconds) if the token is malformed or carries no exp.
     */
    private static long extractExpiryMillis(String token, long fallbackTtlSeconds) {
        try {
            // Splits on a literal dot. The payload is the second segment.
            String[] parts = token.split("\\.");
            if (parts.length >= 2) {
                byte[] decoded = Crypto.base64UrlDecode(parts[1]);
                // The payload is base64url-decoded and read as UTF-8. Any failure here falls
                // through to the TTL.
                JsonElement el = parseJson(new String(decoded, StandardCharsets.UTF_8));
                if (el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    if (o.has("exp") && !o.get("exp").isJsonNull()) {
                        long expSeconds = o.get("exp").getAsLong();
                        // exp is in epoch seconds. For example, 1,000 becomes 1,000,000 ms.
                        return expSeconds * 1000L;
                    }
                }
            }
        } catch (Exception ignored) {
            // Fall through to the TTL fallback below.
        }
        // The TTL is at least 60 s. For example, ttl 86400 gives an expiry 24 h from now, usable
        // for 23 h 59 min after the leeway.
        return System.currentTimeMillis() + Math.max(60L, fallbackTtlSeconds) * 1000L;
    }
}
