/*
 * Checks how the plug-in starts against the backend's health and version check: it enables when
 * the backend is healthy and disables when it is unreachable or unhealthy. A newer backend version
 * marks the plug-in outdated, writes a .outdated_since marker and warns joining players. A marker
 * older than 7 days disables it on the next start. Each case uses its own folder so markers don't
 * carry over.
 */
package com.pribetec.bazzar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.StandInPlayer;

class StartupTest {

    @TempDir
    Path tmp;

    /**
     * True when any SEVERE log record contains the text.
     */
    private static boolean severe(final Harness h, final String text) {
        return h.server.logs().stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getMessage().contains(text));
    }

    /** Healthy backend at the plug-in's version: enabled, and every command reaches its executor; stop runs onDisable. */
    @Test
    void startsAndServesItsCommands() throws Exception {
        try (Harness h = new Harness(tmp)) {
            // The default backend reports 1.0.0, which matches the plug-in, so it must not be
            // outdated.
            final Bazzar plugin = (Bazzar) h.start();
            assertTrue(plugin.isEnabled());
            assertFalse(plugin.isOutdated());
            final StandInPlayer alice = h.registered("Alice");
            assertEquals("✧ Bazzar » Your balance: $1,000", Harness.last(h.run(alice, "/balance")));
            h.run(alice, "/shop");
            assertTrue(h.console().contains("view: ❅ Shop Home"));
            h.run(alice, "/bazzar");
            assertTrue(h.console().contains("Authentication required"));
            // Closes the view left open by the earlier commands before /ah active.
            h.server.close(alice);
            h.run(alice, "/ah active");
            assertTrue(Harness.last(alice).contains("Right-click a listing"));
            // As an operator Alice must get the shutdown notice sent while the plug-in disables
            // during the stop.
            alice.setOp(true);
            h.server.stop();
            assertFalse(plugin.isEnabled());
            assertTrue(Harness.last(alice).contains("Server is shutting down"));
        }
    }

    /** An unreachable or unhealthy backend: the severe line, the plug-in disables, its commands and listeners stop. */
    @Test
    void disablesWithoutAHealthyBackend() throws Exception {
        try (Harness h = new Harness(tmp)) {
            // The backend is stopped before start, so the health check fails and the plug-in
            // disables.
            h.backend.stop();
            final JavaPlugin plugin = h.start();
            assertFalse(plugin.isEnabled());
            assertTrue(severe(h, "Could not complete initial health and version check"));
            final StandInPlayer alice = h.server.join("Alice", false);
            h.run(alice, "/balance");
            // The command reaches a disabled plug-in and yields exactly one message, an
            // internal-error reply.
            assertEquals(1, alice.plainMessages().size());
            assertTrue(Harness.last(alice).contains("internal error"));
        }
        try (Harness h = new Harness(tmp.resolve("unhealthy"))) {
            h.backend.setHealthy(false);
            assertFalse(h.start().isEnabled());
            assertTrue(severe(h, "Backend reported unhealthy status"));
        }
    }

    /** A newer backend: enabled but outdated, the marker file appears, each join hears of it. */
    @Test
    void outdatedPluginWarnsOnJoin() throws Exception {
        try (Harness h = new Harness(tmp, "1.1.0")) {
            final Bazzar plugin = (Bazzar) h.start();
            assertTrue(plugin.isEnabled());
            assertTrue(plugin.isOutdated());
            assertTrue(Files.isRegularFile(h.dataFolder.resolve(".outdated_since")));
            final StandInPlayer alice = h.server.join("Alice", false);
            h.idle();
            assertTrue(alice.plainMessages().contains("VERSION IS OUTDATED AND WILL BE DISABLE AFTER 7D, PLEASE UPDATE PLUGIN"));
        }
    }

    /** The grace period: a marker over 7 days old disables, one dated in the future is clamped to now. */
    @Test
    void gracePeriodCountsFromTheMarker() throws Exception {
        // One day in milliseconds.
        final long day = 24L * 60 * 60 * 1000;
        try (Harness h = new Harness(tmp, "2.0.0")) {
            // A marker 8 days old is past the 7-day grace, so this start must disable the plug-in.
            Files.writeString(h.dataFolder.resolve(".outdated_since"), String.valueOf(System.currentTimeMillis() - 8 * day));
            assertFalse(h.start().isEnabled());
            assertTrue(severe(h, "7-day grace period expired"));
        }
        try (Harness h = new Harness(tmp.resolve("future"), "2.0.0")) {
            final Path marker = h.dataFolder.resolve(".outdated_since");
            // A marker 30 days in the future must be rewritten to no later than now, which keeps
            // the plug-in enabled.
            Files.writeString(marker, String.valueOf(System.currentTimeMillis() + 30 * day));
            assertTrue(h.start().isEnabled());
            assertTrue(Long.parseLong(Files.readString(marker).trim()) <= System.currentTimeMillis());
        }
    }

    /** Version order: number by number, suffixes ignored, unreadable versions never outdate. */
    @Test
    void comparesVersionsNumberByNumber() throws Exception {
        // Backend versions compared with the plug-in's 1.0.0: 1.0.10 is newer because 10 beats 0
        // as a number, not as text; the snapshot suffix is ignored, so it counts as equal; 0.10.0
        // is older; an empty or unreadable version never outdates.
        final String[][] cases = {{"1.0.10", "true"}, {"1.0.0-SNAPSHOT", "false"}, {"0.10.0", "false"}, {"", "false"}, {"next", "false"}};
        for (final String[] c : cases) {
            // Each case gets its own folder, so no marker from an earlier case is read.
            try (Harness h = new Harness(tmp.resolve("v" + c[0]), c[0])) {
                assertEquals(Boolean.parseBoolean(c[1]), ((Bazzar) h.start()).isOutdated(), c[0]);
            }
        }
    }
}
