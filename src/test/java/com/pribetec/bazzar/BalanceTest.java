/*
 * Checks the balance a player sees through /balance and on joining, with the Harness running the
 * backend and the server. Each step waits for idle, so the backend's answer has arrived before the
 * last message is read.
 */
package com.pribetec.bazzar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.logging.Level;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.StandInPlayer;

class BalanceTest {

    @TempDir
    Path tmp;

    /** /balance shows the backend's figure, follows a shop buy, and reports a backend that is gone; the console has none. */
    @Test
    void balanceCommand() throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            final StandInPlayer alice = h.registered("Alice");
            assertEquals("✧ Bazzar » Your balance: $1,000", Harness.last(h.run(alice, "/balance")));
            h.run(alice, "/shop blocks");
            // Slot 9 on the blocks page opens the first item's detail screen and slot 17 buys one
            // of it, which the next check expects to cost $2 (1,000 to 998).
            for (final int slot : new int[] {9, 17}) {
                h.server.click(alice, slot, ClickType.LEFT);
                h.idle();
            }
            assertEquals("✧ Bazzar » Your balance: $998", Harness.last(h.run(alice, "/balance")));
            // The console has no balance, so it gets a refusal printed to the console output
            // instead of a figure.
            h.server.consoleCommand("balance");
            h.idle();
            assertTrue(h.console().contains("[console] ✧ Bazzar » ✖ Only players have a balance."));
            // With the backend gone the command must say so rather than show an old figure.
            h.backend.stop();
            assertTrue(Harness.last(h.run(alice, "/balance")).startsWith("✧ Bazzar » ✖ Backend unreachable: Failed to reach backend"));
        }
    }

    /** On join the balance is told; when the backend can't answer, only a log line. */
    @Test
    void balanceOnJoin() throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            // Alice quits and joins again, so the join handler runs for a player the backend
            // already knows.
            h.server.quit(h.registered("Alice"));
            final StandInPlayer alice = h.server.join("Alice", false);
            h.idle();
            assertEquals("✧ Bazzar » Your balance: $1,000", Harness.last(alice));
            // Bob never registered, so the backend has no balance for him; he must get no message
            // and the server log must hold a warning.
            final StandInPlayer bob = h.server.join("Bob", false);
            h.idle();
            assertTrue(bob.plainMessages().isEmpty());
            assertTrue(h.server.logs().stream().anyMatch(r -> r.getLevel() == Level.WARNING
                    && r.getMessage().startsWith("Could not read the balance of Bob")));
        }
    }
}
