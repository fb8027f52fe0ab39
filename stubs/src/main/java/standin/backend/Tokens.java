// Stand-in for the Bazzar backend, which is not in this repository: its session tokens.
package standin.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues and checks JWT-shaped tokens: base64url {@code header.payload.signature}, the payload
 * holding {@code sub} (the player's UUID), {@code exp} (epoch seconds) and a {@code jti}, signed
 * with HMAC-SHA256 under a key drawn at random for this process. Logout revokes by {@code jti}.
 */
final class Tokens {

    /** Lifetime of a token, also answered as {@code expires_in}. */
    static final long TTL_SECONDS = 3600;

    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final String HEADER =
            ENCODER.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

    private final byte[] key = new byte[32];
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();

    Tokens() {
        new SecureRandom().nextBytes(key);
    }

    /** A fresh token for the player, valid for {@link #TTL_SECONDS}. */
    String issue(String uuid) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("sub", uuid);
        payload.addProperty("iat", System.currentTimeMillis() / 1000);
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + TTL_SECONDS);
        // Two logins in the same second still get tokens that can be revoked one by one.
        payload.addProperty("jti", UUID.randomUUID().toString());
        final String signed = HEADER + "." + ENCODER.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + sign(signed);
    }

    /** The player a token belongs to; a malformed, forged, expired or revoked one is refused with 401. */
    String subject(String token) throws Refusal {
        return claims(token).get("sub").getAsString();
    }

    /** Makes the token unusable from now on. */
    void revoke(String token) throws Refusal {
        revoked.add(claims(token).get("jti").getAsString());
    }

    private JsonObject claims(String token) throws Refusal {
        final String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) throw new Refusal(401, "invalid token");
        final byte[] expected = sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, parts[2].getBytes(StandardCharsets.US_ASCII))) {
            throw new Refusal(401, "invalid token signature");
        }
        final JsonObject claims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (claims.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) {
            throw new Refusal(401, "token expired, log in again");
        }
        if (revoked.contains(claims.get("jti").getAsString())) {
            throw new Refusal(401, "token revoked, log in again");
        }
        return claims;
    }

    private String sign(String data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return ENCODER.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }
}
