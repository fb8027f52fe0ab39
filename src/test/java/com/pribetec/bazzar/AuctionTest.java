/*
 * End-to-end tests of the auction commands against a started harness with a backend. Each test
 * joins players, gives them items, runs /ah commands and clicks, then checks chat replies, hand
 * contents and the views printed to the console. The helpers wrap an action so the test waits
 * until a new message arrives and then reads it; browse instead waits until the open top inventory
 * changes. Each test builds its own Harness on a JUnit temporary directory and closes it with
 * try-with-resources.
 */
package com.pribetec.bazzar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribetec.bazzar.api.BackendClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.StandInPlayer;

class AuctionTest {

    /**
     * Prefix that every plain reply carries; the assertions put it in front of the expected text.
     */
    private static final String P = "✧ Bazzar » ";
    /**
     * Tail of each browse row's lore after the seller: an empty lore line and the buy hint, joined
     * by " | ".
     */
    private static final String BUY = " |  | ▸ Left-click to buy";

    @TempDir
    Path tmp;

    /**
     * Counts the messages before the action and waits up to 5000 ms for the count to grow, so the
     * returned message is the reply to this action and not an older one. The await result is
     * ignored: on timeout the old last message comes back, and the caller's assertion fails.
     */
    private static String after(final Harness h, final StandInPlayer p, final Runnable action) {
        final int n = p.plainMessages().size();
        action.run();
        h.server.await(() -> p.plainMessages().size() > n, 5000);
        return Harness.last(p);
    }

    private static String ask(final Harness h, final StandInPlayer p, final String line) {
        return after(h, p, () -> h.server.command(p, line));
    }

    private static String click(final Harness h, final StandInPlayer p, final int slot, final ClickType type) {
        return after(h, p, () -> h.server.click(p, slot, type));
    }

    /**
     * Gives n of the material and then lists what is held at the given price. The tests expect the
     * given items to land in slot 0, the slot that hand reads.
     */
    private static String sell(final Harness h, final StandInPlayer p, final Material m, final int n, final String price) {
        h.server.give(p, m, n);
        return ask(h, p, "/ah sell " + price);
    }

    private static Inventory top(final StandInPlayer p) {
        return p.getOpenInventory().getTopInventory();
    }

    /**
     * The check is by identity: /ah opens a new inventory, so a different top inventory means the
     * browse view has arrived and not the previous one.
     */
    private static Inventory browse(final Harness h, final StandInPlayer p) {
        final Inventory before = top(p);
        h.server.command(p, "/ah");
        h.server.await(() -> top(p) != before, 5000);
        return top(p);
    }

    /**
     * Builds one console row of a view. For example, row(1, "DIAMOND", 3, "5", "Alice") gives a
     * new line then "  1: DIAMOND x3 \"3x DIAMOND\" lore: Price: $5 | Seller: Alice".
     */
    private static String row(final int slot, final String m, final int n, final String price, final String seller) {
        return "\n  " + slot + ": " + m + " x" + n + " \"" + n + "x " + m + "\" lore: Price: $" + price + " | Seller: " + seller;
    }

    /**
     * Slot 0 of the player inventory, where given, kept, bought and retrieved items are expected.
     */
    private static ItemStack hand(final StandInPlayer p) {
        return p.getInventory().getItem(0);
    }

    /** Job 1: /ah sell lists the held stack and takes it from the hand. */
    @Test
    void sell() throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            final StandInPlayer alice = h.registered("Alice");
            assertEquals(P + "Listing placed: 3x DIAMOND for $5", sell(h, alice, Material.DIAMOND, 3, "5"));
            // The whole stack of 3 leaves the hand, so slot 0 becomes empty.
            assertNull(hand(alice));
        }
    }

    /** Job 1 branches: empty hand, bad prices, a refusal, a dead backend and a tainted stack. */
    @Test
    void sellRefused() throws Exception {
        try (Harness h = new Harness(tmp)) {
            // config.yml is written before start, so the login gate is off when the plugin loads.
            Files.writeString(h.dataFolder.resolve("config.yml"), "auth:\n  enabled: false\n");
            h.start();
            final StandInPlayer bob = h.server.join("Bob", false);
            assertEquals(P + "✖ You must hold an item to sell.", ask(h, bob, "/ah sell 5"));
            // Non-numeric, zero, NaN and empty prices all give the usage line. Each round gives
            // one more stone, so slot 0 holds 4 afterwards.
            for (final String price : new String[] {"abc", "0", "NaN", ""}) {
                assertEquals(P + "✖ Usage: /ah [sell <price> | active | bought | history]",
                        sell(h, bob, Material.STONE, 1, price));
            }
            // The backend refuses this listing, and the stack is not taken: 4 stones remain in
            // hand.
            assertEquals(P + "✖ The backend rejected your listing.", ask(h, bob, "/ah sell 5"));
            assertEquals(4, hand(bob).getAmount());
            // With the backend stopped, the reply carries the connection error, and again nothing
            // leaves the hand.
            h.backend.stop();
            assertTrue(ask(h, bob, "/ah sell 5").startsWith(P + "✖ Auction backend unreachable: Failed to reach backend"));
            assertEquals(4, hand(bob).getAmount());
            bob.getInventory().setItem(0, null);
            // The /give stack is tagged as COMMAND. Waiting for item meta makes sure the tag is on
            // before the sale is tried, so the sale is blocked and both diamonds stay.
            h.server.command(bob, "/give DIAMOND 2");
            h.server.await(() -> hand(bob).hasItemMeta(), 3000);
            assertEquals(P + "✖ Blocked: COMMAND items cannot enter the economy.", ask(h, bob, "/ah sell 5"));
            assertEquals(2, hand(bob).getAmount());
        }
    }

    /** Job 2: /ah shows every listing; a left-click buys another's, not one's own nor one beyond one's means. */
    @Test
    void browseAndBuy() throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            final StandInPlayer alice = h.registered("Alice");
            final StandInPlayer bob = h.registered("Bob");
            // The prices are picked so that one listing costs more than the 1,000 starting
            // balance, one is affordable, and one is Bob's own.
            sell(h, alice, Material.STONE, 1, "5000");
            sell(h, alice, Material.DIAMOND, 3, "5");
            sell(h, bob, Material.GOLD_INGOT, 2, "7.5");
            browse(h, bob);
            // The newest listing comes first, and 5000 prints grouped as 5,000, the way
            // Format.price renders it.
            assertTrue(h.console().contains("[Bob] view: Auction House" + row(0, "GOLD_INGOT", 2, "7.5", "Bob") + BUY
                    + row(1, "DIAMOND", 3, "5", "Alice") + BUY + row(2, "STONE", 1, "5,000", "Alice") + BUY + "\n"));
            // Slot 2 is the $5000 stone, more than Bob's balance.
            assertEquals(P + "✖ insufficient funds", click(h, bob, 2, ClickType.LEFT));
            assertEquals(P + "✖ You cannot buy your own listing.", click(h, bob, 0, ClickType.LEFT));
            // Buying the $5 diamonds leaves 1000 - 5 = 995. The 3 diamonds go to slot 0 and not to
            // the cursor.
            assertEquals(P + "You bought 3x DIAMOND for $5 │ balance: $995", click(h, bob, 1, ClickType.LEFT));
            assertEquals(3, hand(bob).getAmount());
            assertTrue(bob.getItemOnCursor().getType().isAir());
            h.server.close(bob);
            // The seller is credited the price: 1000 + 5 = 1,005.
            assertEquals(P + "Your balance: $1,005", ask(h, alice, "/balance"));
        }
    }

    /** Job 3: /ah active lists one's own and a right-click takes one back; bought and history list the rest. */
    @Test
    void ownViews() throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            final StandInPlayer alice = h.registered("Alice");
            final StandInPlayer bob = h.registered("Bob");
            sell(h, alice, Material.DIAMOND, 3, "5");
            sell(h, alice, Material.GOLD_INGOT, 2, "7");
            // Listings show newest first, so in Bob's view slot 2 is Alice's diamonds. Buying them
            // leaves only her gold active.
            sell(h, bob, Material.STONE, 9, "1");
            browse(h, bob);
            click(h, bob, 2, ClickType.LEFT);
            h.server.close(bob);
            final String hint = P + "▸ Right-click a listing to retrieve it.";
            assertEquals(hint, ask(h, alice, "/ah active"));
            assertTrue(h.console().contains("[Alice] view: My Listings" + row(0, "GOLD_INGOT", 2, "7", "Alice")
                    + " |  | ▸ Right-click to retrieve\n"));
            // A left-click on one's own listing sends no message; the check two lines down relies
            // on this.
            h.server.click(alice, 0, ClickType.LEFT);
            assertEquals(P + "You retrieved 2x GOLD_INGOT from the auction house.", click(h, alice, 0, ClickType.RIGHT));
            assertEquals(hint, alice.plainMessages().get(alice.plainMessages().size() - 2));
            assertEquals(2, hand(alice).getAmount());
            h.server.close(alice);
            // Bob's bought view holds only what he paid for. Alice's history lists the retrieved
            // gold before the sold diamonds, newest first.
            h.run(bob, "/ah bought");
            h.run(alice, "/ah history");
            assertTrue(h.console().contains("[Bob] view: Bought Items" + row(0, "DIAMOND", 3, "5", "Alice") + "\n"));
            assertTrue(h.console().contains("[Alice] view: Auction History" + row(0, "GOLD_INGOT", 2, "7", "Alice")
                    + row(1, "DIAMOND", 3, "5", "Alice") + "\n"));
        }
    }

    /** Job 4: an open browse view redraws when another lists or buys; once closed it is left alone and polling ends. */
    @Test
    void liveBrowse() throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            final StandInPlayer alice = h.registered("Alice");
            final StandInPlayer bob = h.registered("Bob");
            // The view is kept by reference, so later checks see redraws of this same inventory
            // rather than a reopened one.
            final Inventory bobView = browse(h, bob);
            sell(h, alice, Material.DIAMOND, 3, "5");
            // Bob never reopens the view, so the new listing can appear only through a redraw of
            // the open view.
            assertTrue(h.server.await(() -> bobView.getItem(0) != null, 5000));
            final Inventory aliceView = browse(h, alice);
            click(h, bob, 0, ClickType.LEFT);
            // After Bob's purchase, both open views must clear slot 0.
            assertTrue(h.server.await(() -> aliceView.getItem(0) == null && bobView.getItem(0) == null, 5000));
            h.server.close(bob);
            h.server.close(alice);
            sell(h, alice, Material.GOLD_INGOT, 2, "7");
            // After the views close, a new listing must reach neither of them once all work has
            // settled.
            assertTrue(h.server.runUntilIdle(5000));
            assertNull(bobView.getItem(0));
            assertNull(aliceView.getItem(0));
            // A poll sent with the latest version must come back with that same version, since no
            // listing changed after it was read.
            final BackendClient client = new BackendClient("http://127.0.0.1:" + h.backend.port());
            final int version = client.fetchFirstPage(null).version();
            assertEquals(version, client.pollFirstPage(null, version, 31).version());
        }
    }
}
