package com.pribetec.bazzar;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;

import standin.backend.StandInBackend;
import standin.host.StandInPlayer;
import standin.host.StandInServer;

/**
 * One test's world: the stand-in backend on a free port of 127.0.0.1 and the stand-in server in a
 * temporary folder, whose .env points the plug-in at that backend. The plug-in is loaded as the
 * host loads it, through plugin.yml.
 */
final class Harness implements AutoCloseable {

    final Path root;
    final StandInBackend backend;
    StandInServer server;
    final Path dataFolder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Harness(final Path root) throws Exception {
        this(root, "1.0.0");
    }

    Harness(final Path root, final String backendVersion) throws Exception {
        this(root, Path.of("src/main/resources/items.json"), backendVersion);
    }

    /** With the backend serving the given shop catalog file. */
    Harness(final Path root, final Path catalog, final String backendVersion) throws Exception {
        this.root = root;
        this.backend = StandInBackend.start(0, catalog, backendVersion);
        this.dataFolder = root.resolve("plugins/Bazzar");
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve(".env"), "API_URL=http://127.0.0.1:" + backend.port() + "\n");
        this.server = new StandInServer(root, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    JavaPlugin start() throws Exception {
        final JavaPlugin plugin = server.loadFromClasspath();
        idle();
        return plugin;
    }

    /** Stops the server and starts a new one, with the plug-in, on the same folder and backend. */
    JavaPlugin restart() throws Exception {
        server.stop();
        server = new StandInServer(root, new PrintStream(out, true, StandardCharsets.UTF_8));
        return start();
    }

    void idle() {
        server.runUntilIdle(10_000);
    }

    /** A player that joined and ran a typed command, with everything it set off done. */
    StandInPlayer run(final StandInPlayer player, final String line) {
        server.command(player, line);
        idle();
        return player;
    }

    /** A new player, registered (and so logged in) with the password "secret1". */
    StandInPlayer registered(final String name) {
        final StandInPlayer player = server.join(name, false);
        return run(player, "/bazzar register secret1");
    }

    /** The last message the player got, as plain text. */
    static String last(final StandInPlayer player) {
        final var messages = player.plainMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** What the console printed so far. */
    String console() {
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop();
        backend.stop();
    }
}
