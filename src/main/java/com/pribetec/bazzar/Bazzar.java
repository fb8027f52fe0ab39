/*
 * Boots the plugin against a remote backend: it reads the API base URL, builds one BackendClient,
 * and refuses to enable when the backend's /health probe fails or reports unhealthy. If the
 * plugin's version is behind the backend's, it may keep running only within a seven-day grace
 * period, measured from a timestamp kept in a marker file in the data folder. Only after those
 * checks does it build the shared services and register commands and listeners, all holding the
 * same BackendClient. On disable it clears the client's in-memory sessions.
 */
package com.pribetec.bazzar;

import com.pribetec.bazzar.api.BackendClient;
import com.pribetec.bazzar.auctionhouse.listener.AuctionListener;
import com.pribetec.bazzar.auctionhouse.service.AuctionService;
import com.pribetec.bazzar.auth.AuthListener;
import com.pribetec.bazzar.auth.AuthService;
import com.pribetec.bazzar.auth.commands.BazzarAuthCommand;
import com.pribetec.bazzar.balance.listener.BalanceListener;
import com.pribetec.bazzar.commands.AuctionHouseCommand;
import com.pribetec.bazzar.commands.BalanceCommand;
import com.pribetec.bazzar.commands.ShopCommand;
import com.pribetec.bazzar.provenance.ProvenanceListener;
import com.pribetec.bazzar.provenance.ProvenanceService;
import com.pribetec.bazzar.shop.listener.ShopListener;
import com.pribetec.bazzar.shop.model.ShopRepository;
import com.pribetec.bazzar.shop.service.ShopService;
import com.pribetec.bazzar.util.Env;
import com.pribetec.bazzar.util.Messages;
import com.pribetec.bazzar.util.VersionUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.permissions.ServerOperator;
import org.bukkit.plugin.java.JavaPlugin;

public final class Bazzar extends JavaPlugin {

    private ShopRepository repository;
    private BackendClient backend;
    /**
     * Set to true only when onEnable finds the plugin version behind the backend's and the grace
     * period has not yet run out.
     */
    private boolean outdated = false;

    public boolean isOutdated() {
        return outdated;
    }

    @Override
    public void onEnable() {
        getLogger().info("Bazzar enabled.");
        broadcast(Messages.info("Server is starting up. Welcome!"));

        // Has to run before getConfig() below, so that ah-api-url can be read from the default
        // config on a first start.
        saveDefaultConfig();

        // Resolve API URL (no token — tokens are session-scoped and in-memory)
        Env env = new Env(this);
        // The config value, or localhost:8080 when the key is absent, is handed to Env as the
        // fallback for API_URL.
        String apiUrl = env.get("API_URL",
                getConfig().getString("ah-api-url", "http://localhost:8080"));
        this.backend = new BackendClient(apiUrl);

        // Verify backend is healthy and version is compatible.
        try {
            // Any thrown error here, such as an unreachable host or a non-JSON reply, lands in the
            // catch below and disables the plugin, the same as an unhealthy reply.
            BackendClient.HealthResult health = backend.checkHealth();
            if (!health.healthy()) {
                getLogger().severe("Backend reported unhealthy status. Refusing to enable.");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }

            String currentVersion = getDescription().getVersion();
            // The plugin's version from its descriptor is compared against the version string the
            // backend reports; checkHealth yields "" when the backend sends no version.
            if (VersionUtil.isBefore(currentVersion, health.version())) {
                getLogger().severe("Version is outdated and no longer supports");
                this.outdated = true;

                long firstSeen = loadOrCreateOutdatedTimestamp();
                // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; a marker written exactly seven days
                // ago already counts as expired because the test is >=.
                final long SEVEN_DAYS_MS = 7L * 24 * 60 * 60 * 1000;
                if ((System.currentTimeMillis() - firstSeen) >= SEVEN_DAYS_MS) {
                    getLogger().severe("7-day grace period expired for outdated version. Disabling plugin.");
                    getServer().getPluginManager().disablePlugin(this);
                    return;
                }
            }
        } catch (Exception e) {
            // Each early return leaves the services, commands and listeners below unregistered, so
            // a disabled plugin never exposes half-built state.
            getLogger().severe("Could not complete initial health and version check: " + e.getMessage() + ". Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // In-process services
        ProvenanceService provenance = new ProvenanceService(this);
        // The services and listeners below are built only after the checks pass, and all of them
        // share the single backend instance.
        AuthService authService = new AuthService(this, backend);
        this.repository = new ShopRepository(this, backend);
        ShopService shopService = new ShopService(this, backend, provenance);
        AuctionService auctionService = new AuctionService(this, backend, provenance);

        // Commands
        Objects.requireNonNull(getServer().getPluginCommand("shop"))
                .setExecutor(new ShopCommand(this, backend, repository));
        // getPluginCommand returns null for a command the plugin descriptor does not declare, so
        // requireNonNull makes enabling fail with a NullPointerException instead of silently
        // dropping the command.
        Objects.requireNonNull(getServer().getPluginCommand("balance"))
                .setExecutor(new BalanceCommand(this, backend));
        Objects.requireNonNull(getServer().getPluginCommand("ah"))
                .setExecutor(new AuctionHouseCommand(auctionService));

        // One instance acts as both executor and tab completer for /bazzar.
        BazzarAuthCommand bazzarAuth = new BazzarAuthCommand(this, authService);
        Objects.requireNonNull(getServer().getPluginCommand("bazzar")).setExecutor(bazzarAuth);
        Objects.requireNonNull(getServer().getPluginCommand("bazzar")).setTabCompleter(bazzarAuth);

        // Listeners
        getServer().getPluginManager().registerEvents(new ShopListener(this, repository, shopService, backend), this);
        getServer().getPluginManager().registerEvents(new AuctionListener(auctionService), this);
        getServer().getPluginManager().registerEvents(new BalanceListener(this, backend), this);
        getServer().getPluginManager().registerEvents(new ProvenanceListener(this, provenance), this);
        getServer().getPluginManager().registerEvents(new AuthListener(this, authService), this);
    }

    /**
     * Returns the epoch-millisecond time the outdated state was first seen. If the marker holds a
     * parseable number, that value is used; if it is missing, unreadable or non-numeric, the
     * current time is written to it and returned, so the grace period starts over.
     */
    private long loadOrCreateOutdatedTimestamp() {
        File marker = new File(getDataFolder(), ".outdated_since");
        long now = System.currentTimeMillis();
        if (marker.isFile()) {
            try {
                String s = Files.readString(marker.toPath()).trim();
                long val = Long.parseLong(s);
                // A stored time in the future, for example after a clock change, is clamped to now
                // and written back so the elapsed time is never negative.
                if (val > now) {
                    val = now;
                    Files.writeString(marker.toPath(), String.valueOf(now));
                }
                return val;
            } catch (Exception ignored) {
                // Fall through to create/overwrite.
            }
        }
        // Write failures are ignored, so without a writable data folder every start gets a fresh
        // grace period.
        try {
            if (!getDataFolder().exists()) {
                //noinspection ResultOfMethodCallIgnored
                getDataFolder().mkdirs();
            }
            Files.writeString(marker.toPath(), String.valueOf(now));
        } catch (Exception ignored) {
            // Best-effort; if we cannot write, we still use current time for this session.
        }
        return now;
    }

    @Override
    public void onDisable() {
        // backend is null only if onEnable stopped before it was created, for example when
        // saveDefaultConfig threw.
        if (backend != null) {
            backend.shutdown();
        }
        getLogger().info("Bazzar disabled.");
        broadcast(Messages.info("Server is shutting down. Goodbye!"));
    }

    /**
     * Sends only to online players who are server operators.
     */
    private void broadcast(Component msg) {
        getServer().getOnlinePlayers().stream()
                .filter(ServerOperator::isOp)
                .forEach(p -> p.sendMessage(msg));
    }
}
