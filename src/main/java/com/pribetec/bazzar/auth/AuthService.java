package com.pribetec.bazzar.auth;

import com.pribetec.bazzar.api.BackendClient;
import com.pribetec.bazzar.auth.gui.AuthGui;
import com.pribetec.bazzar.util.Env;
import com.pribetec.bazzar.util.Messages;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the local session timers and the one-shot input callbacks, and wraps backend login,
 * register and logout.
 */
public final class AuthService {

    private final JavaPlugin plugin;
    private final BackendClient backend;
    private final String websiteLink;
    private final boolean guiEnabled;
    private final long sessionTimeoutMs;
    /**
     * Holds each player's local session expiry as epoch milliseconds. Long.MAX_VALUE means the
     * session never expires.
     */
    private final Map<UUID, Long> authenticated = new ConcurrentHashMap<>();
    /** Pending input callbacks keyed by player, drained when they submit input. */
    private final Map<UUID, Consumer<String>> pendingInput = new ConcurrentHashMap<>();

    public AuthService(JavaPlugin plugin, BackendClient backend) {
        this.plugin = plugin;
        this.backend = backend;
        // The WEBSITE_URL env value takes priority over config when non-blank.
        Env env = new Env(plugin);
        String fromEnv = env.get("WEBSITE_URL", null);
        String fromConfig = plugin.getConfig().getString("auth.website-link", "https://auth-portal.example/support");
        this.websiteLink = (fromEnv != null && !fromEnv.isBlank()) ? fromEnv : fromConfig;
        this.guiEnabled = plugin.getConfig().getBoolean("auth.gui-enabled", true);
        // Local session timer: 60 min default; configurable via auth.session-timeout-minutes,
        // a non-positive value means no expiry.
        int minutes = plugin.getConfig().getInt("auth.session-timeout-minutes", 60);
        // 60 minutes gives 3,600,000 ms. A non-positive value maps to Long.MAX_VALUE so that
        // setAuthenticated never adds to it and overflows.
        this.sessionTimeoutMs = minutes <= 0 ? Long.MAX_VALUE : minutes * 60_000L;
    }

    public String websiteLink() { return websiteLink; }
    public boolean guiEnabled() { return guiEnabled; }
    /**
     * This is read from config on every call, so a config reload takes effect without rebuilding
     * the service.
     */
    public boolean isEnabled() { return plugin.getConfig().getBoolean("auth.enabled", true); }

    public void recordPlayer(Player player) {
        if (player == null) return;
        backend.recordPlayer(player.getUniqueId(), player.getName());
    }

    public boolean isAuthenticated(Player player) {
        if (player == null) return false;
        // Every check also sends recordPlayer to the backend.
        recordPlayer(player);
        return isAuthenticated(player.getUniqueId());
    }

    /**
     * Local-first authentication. The in-memory timer ({@link #sessionTimeoutMs},
     * default 60 min) is the primary check. A backend round-trip only happens
     * once the timer expires; if the backend still has a valid session we
     * extend the timer, otherwise the player is deauthenticated.
     */
    public boolean isAuthenticated(UUID uuid) {
        if (uuid == null) return false;
        // With auth disabled every player counts as authenticated, including those with no local
        // entry.
        if (!isEnabled()) return true;
        Long exp = authenticated.get(uuid);
        if (exp != null && System.currentTimeMillis() <= exp) return true;
        // Timer expired or never set — fall back to the backend.
        if (backend.hasActiveSession(uuid)) {
            setAuthenticated(uuid);
            return true;
        }
        // A stale expiry is dropped, so the next check goes straight back to the backend.
        authenticated.remove(uuid);
        return false;
    }

    public void setAuthenticated(UUID uuid) {
        long exp = sessionTimeoutMs == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + sessionTimeoutMs;
        authenticated.put(uuid, exp);
    }

    public void logout(UUID uuid) {
        authenticated.remove(uuid);
        backend.logout(uuid);
    }

    /**
     * Drops the local session and revokes the remote one asynchronously; falls back
     * to a synchronous logout if the scheduler rejects the task.
     */
    public void logoutRemoteAsync(UUID uuid) {
        if (uuid == null) return;
        authenticated.remove(uuid);
        try {
            // Only the backend revoke runs off the main thread. The local entry is already gone,
            // so the player counts as logged out at once.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> backend.revokeSession(uuid));
        } catch (IllegalStateException e) {
            backend.logout(uuid);
        }
    }

    /**
     * Returns true if auth is disabled or the player is already authed, otherwise
     * shows a "please login" message, opens the GUI if enabled and returns false.
     */
    public boolean requireAuth(Player player) {
        if (!isEnabled()) return true;
        if (isAuthenticated(player)) return true;
        player.sendMessage(Messages.authRequired(websiteLink));
        // The GUI opens on the main thread in a later tick rather than inside the calling event.
        if (guiEnabled) plugin.getServer().getScheduler().runTask(plugin, () -> openGui(player));
        return false;
    }

    public void openGui(Player player) {
        AuthGui.open(player, plugin, this);
    }

    /** Logs in asynchronously; onResult receives null on success or an error message. */
    public void loginAsync(Player player, String password, Consumer<String> onResult) {
        UUID uuid = player.getUniqueId();
        recordPlayer(player);
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                backend.login(uuid, password);
                // State changes and messages happen back on the main thread. onResult is called
                // exactly once, always on the main thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    setAuthenticated(uuid);
                    player.sendMessage(Messages.authSuccess());
                    onResult.accept(null);
                });
            } catch (Exception e) {
                // A null exception message becomes "login failed", so the caller never receives
                // null for a failure.
                String msg = e.getMessage() == null ? "login failed" : e.getMessage();
                plugin.getServer().getScheduler().runTask(plugin, () -> onResult.accept(msg));
            }
        });
    }

    /**
     * Registers the account and auto-logins:
     * register -> login -> verify hasActiveSession -> only then success.
     * If any step fails, the player stays unauthenticated with a clear msg.
     */
    public void registerAsync(Player player, String password, Consumer<String> onResult) {
        UUID uuid = player.getUniqueId();
        recordPlayer(player);
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                backend.register(uuid, player.getName(), password);
                // Auto-login, then verify the session explicitly.
                try {
                    // The account exists from here on. A login failure still reports "registered",
                    // but the player stays unauthenticated.
                    backend.login(uuid, password);
                } catch (Exception loginErr) {
                    String msg = loginErr.getMessage() == null ? "login failed" : loginErr.getMessage();
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        player.sendMessage(Messages.authRegistered());
                        player.sendMessage(Messages.error("Auto-login failed (" + msg + "). Use /bazzar login."));
                        onResult.accept(msg);
                    });
                    return;
                }
                // A successful login alone does not grant local access. Only a session the backend
                // confirms sets the timer.
                if (!backend.hasActiveSession(uuid)) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        player.sendMessage(Messages.authRegistered());
                        player.sendMessage(Messages.error("Auto-login failed (no session stored). Use /bazzar login."));
                        onResult.accept("no session stored");
                    });
                    return;
                }
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    setAuthenticated(uuid);
                    player.sendMessage(Messages.authRegistered());
                    onResult.accept(null);
                });
            } catch (Exception e) {
                // This catch is reached only by failures in register itself. Login failures return
                // earlier with their own message.
                String msg = e.getMessage() == null ? "register failed" : e.getMessage();
                plugin.getServer().getScheduler().runTask(plugin, () -> onResult.accept(msg));
            }
        });
    }

    /** Queue a one-shot input callback. */
    public void setPendingInput(UUID uuid, Consumer<String> cb) {
        // A new callback replaces any earlier pending one for the same player.
        pendingInput.put(uuid, cb);
    }

    public Consumer<String> consumePendingInput(UUID uuid) {
        return pendingInput.remove(uuid);
    }

    public boolean hasPendingInput(UUID uuid) {
        return pendingInput.containsKey(uuid);
    }
}
