/*
 * Drives the shop screens, buying, selling and the choice of catalog source. Players click slots
 * through the server, and view() flattens the open inventory into text (title, then each slot's
 * material, name and lore) for the checks. trade() sleeps through the trade cooldown before each
 * buy or sell and checks the player's last message. catalog() writes a 30-item blocks catalog that
 * some tests serve from the backend.
 */
package com.pribetec.bazzar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.bukkit.event.inventory.ClickType.LEFT;
import static org.bukkit.event.inventory.ClickType.MIDDLE;
import static org.bukkit.Material.*;

import com.pribetec.bazzar.shop.model.Category;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.StandInPlayer;

class ShopTest {

    /**
     * Turns Adventure components into plain text, so titles, names and lore can be matched as
     * strings.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    @TempDir
    Path tmp;

    /** Job 1: home, category pages, detail screen, quantity, navigation and /shop NAME. */
    @Test
    void screens() throws Exception {
        // With catalog() all 30 items are blocks, so the home screen must show 30 for Blocks and 0
        // for every other category.
        try (Harness h = new Harness(tmp, catalog(), "1.0.0")) {
            h.start();
            StandInPlayer p = h.registered("ann");
            h.run(p, "/shop");
            String home = view(p);
            for (Category c : Category.values())
                assertTrue(home.contains(c.getDisplayName() + " Items: " + (c == Category.BLOCKS ? 30 : 0)), home);
            assertTrue(home.contains("Balance: $1,000"), home);
            // Slot 25 opens Blocks; 30 items at 27 per page make two pages, the first holding 27
            // and the second 3.
            click(h, p, 25, 46);
            shows(p, "Page 1 / 2");
            assertEquals(27, items(p));
            // The second click on 50 leaves the view on page 2, the last page.
            click(h, p, 50, 50);
            shows(p, "Page 2 / 2");
            assertEquals(3, items(p));
            click(h, p, 46);
            shows(p, "Page 1 / 2");
            click(h, p, 50, 9, 23);
            shows(p, "Selected quantity: 2");
            click(h, p, 12, 21);
            shows(p, "Selected quantity: 1");
            click(h, p, 14, 14, 14, 14, 14, 14, 14, 23);
            shows(p, "Selected quantity: 64");
            // Back from the detail screen returns to the page it was opened from, here page 2.
            click(h, p, 8);
            shows(p, "Page 2 / 2");
            click(h, p, 0);
            shows(p, "Shop Home");
            click(h, p, 25, 9, 0);
            shows(p, "Shop Home");
            // Slot 8 on a category page closes the shop, so the open view's top inventory is the
            // player's own.
            click(h, p, 25, 8);
            assertTrue(p.getOpenInventory().getTopInventory() == p.getInventory());
            // The category name may contain a space and is matched against its display name.
            assertTrue(view(h.run(p, "/shop mob drops")).startsWith("◈ Mob Drops"));
            assertTrue(Harness.last(h.run(p, "/shop nope")).contains("Unknown category: nope"));
        }
    }

    /** Job 2: every buy button debits, delivers and reports; a quick second buy waits. */
    @Test
    void buy() throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            StandInPlayer p = h.registered("bob");
            h.run(p, "/shop");
            // Opens the dirt detail screen; each buy button below adds its amount to the player's
            // dirt count.
            click(h, p, 25, 12, 23);
            int[] slots = {17, 26, 35, 44, 47, 48, 49, 50, 51};
            int[] amounts = {1, 10, 64, 2, 64, 128, 192, 256, 320};
            int total = 0;
            for (int i = 0; i < slots.length; i++) {
                total += amounts[i];
                trade(h, p, slots[i], LEFT, "You bought " + amounts[i] + "x Dirt");
                assertEquals(total, count(p, DIRT));
            }
            // 1,037 dirt bought at $0.50 each costs $518.50, leaving $481.50 of the starting
            // $1,000.
            assertTrue(Harness.last(p).contains("balance: $481.5"));
            // Clicked with no pause, inside the cooldown, so the buy is held back with a wait
            // message.
            click(h, p, 17);
            assertTrue(Harness.last(p).contains("Please wait"));
        }
    }

    /** Buy rules: too little money or room refuses without a debit; part-filled stacks count as room. */
    @Test
    void buyChecks() throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            StandInPlayer p = h.registered("cy");
            h.run(p, "/shop ores");
            click(h, p, 12);
            // The item costs $250, so the ten-item button needs $2,500 against the $1,000 balance
            // and nothing is debited.
            trade(h, p, 26, LEFT, "Not enough balance (you have $1,000). Need $2,500.");
            h.server.give(p, DIAMOND, 63);
            // One 63-stack and 35 full stacks fill all 36 storage slots; the first single buy fits
            // only into the part-filled stack, and the second finds no room.
            h.server.give(p, COBBLESTONE, 35 * 64);
            trade(h, p, 17, LEFT, "balance: $750");
            trade(h, p, 17, LEFT, "Not enough inventory space");
            // The refused buy left the balance at $750.
            assertTrue(Harness.last(h.run(p, "/balance")).contains("750"));
        }
    }

    /** Job 3: every sell button takes the items and credits them; none held is said. */
    @Test
    void sell() throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            StandInPlayer p = h.registered("dee");
            h.server.give(p, STONE, 200);
            h.run(p, "/shop blocks");
            // Slot 9 opens the stone detail; the buttons then sell 1, 10 and 64 of the 200 stone.
            click(h, p, 9);
            trade(h, p, 9, LEFT, "You sold 1x Stone");
            trade(h, p, 18, LEFT, "You sold 10x Stone");
            trade(h, p, 27, LEFT, "You sold 64x Stone");
            // The middle-click sells the other 125 at $0.50 each, $62.50; 200 stone in all bring
            // $100, so the balance is $1,100.
            trade(h, p, 22, MIDDLE, "You sold 125x Stone for $62.5 │ balance: $1,100");
            trade(h, p, 9, LEFT, "You don't have any Stone");
            h.server.give(p, STONE, 5);
            // Only five stone are held, so this button sells all five for $2.50.
            trade(h, p, 36, LEFT, "balance: $1,102.5");
        }
    }

    /** Sell rules: tainted stacks stay and are reported, the amount is clamped, a refusal refunds. */
    @Test
    void sellRules() throws Exception {
        try (Harness h = new Harness(tmp)) {
            h.start();
            StandInPlayer p = h.registered("eli");
            h.run(p, "/gamemode creative");
            // A bare 100 ms wait so the game-mode change has settled before the give.
            h.server.await(() -> false, 100);
            h.server.give(p, STONE, 10);
            // Waits up to 2 s for the creative give to gain its tag, shown by slot 0 having item
            // meta.
            assertTrue(h.server.await(() -> p.getInventory().getItem(0).hasItemMeta(), 2000));
            h.run(p, "/gamemode survival");
            h.server.give(p, STONE, 5);
            h.run(p, "/shop blocks");
            click(h, p, 9);
            // The 64 button sells only the five untagged stone; the refusal for the ten CREATIVE
            // ones comes as an earlier message.
            trade(h, p, 27, LEFT, "You sold 5x Stone");
            assertTrue(String.join("\n", p.plainMessages()).contains("Blocked: 10x CREATIVE"));
            assertEquals(10, p.getInventory().getItem(0).getAmount());
            h.server.give(p, STONE, 3);
            // With the backend stopped the sale fails and the stones taken must come back: 10
            // tainted plus 3 returned make 13.
            h.backend.stop();
            trade(h, p, 18, LEFT, "Backend unreachable");
            assertEquals(13, count(p, STONE));
        }
    }

    /** The /shop/catalog body of the stand-in backend below that only answers health; null answers 404. */
    private String served;

    /** Job 4 and the source order: the backend's catalog, cached; else the stale cache; else the bundled. A source
     * without items is passed over and leaves the cache and the shown catalog as they were. */
    @Test
    void catalogSources() throws Exception {
        // The first run reads the 30-item catalog from the backend and must write it to
        // shop-cache.json.
        Path cache;
        try (Harness h = new Harness(tmp.resolve("a"), catalog(), "1.0.0")) {
            h.start();
            cache = h.dataFolder.resolve("shop-cache.json");
            // Splitting on the blocks category gives 31 pieces, so the cache holds 30 items.
            assertEquals(31, Files.readString(cache).split("\"blocks\"").length);
        }
        HttpServer health = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        health.createContext("/", x -> {
            // Only /health answers as the backend; any other path returns the served field, or 404
            // when it is null.
            String body = x.getRequestURI().getPath().equals("/health") ? "{\"healthy\":true,\"version\":\"1.0.0\"}" : served;
            byte[] b = body == null ? new byte[0] : body.getBytes();
            // A length of -1 tells HttpServer the reply has no body.
            x.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        health.start();
        String c = "shop-cache.json";
        // The cache is copied in dated at the epoch, so it is stale; with no catalog from the
        // backend it is still shown, giving two pages.
        assertTrue(blocks(tmp.resolve("b"), health, cache, c, 0).contains("Page 1 / 2"));
        // No backend catalog and no cache leave only the bundled catalog, which puts Stone in slot
        // 9.
        assertTrue(blocks(tmp.resolve("c"), health, null, c, 0).contains("9:STONE Stone"));
        Path empty = Files.writeString(tmp.resolve("empty.json"), "{\"items\":[]}");
        // A catalog file with no items placed as items.json is passed over in favour of the
        // bundled one.
        assertTrue(blocks(tmp.resolve("d"), health, empty, "items.json", 0).contains("9:STONE Stone"));
        served = "{\"items\":[]}";
        // A backend catalog with no items is passed over and the cache is shown.
        assertTrue(blocks(tmp.resolve("e"), health, cache, c, 0).contains("Page 1 / 2"));
        served = "{\"items\":null}";
        // A null item list is passed over too; the cache, 61 hours old, is still used.
        assertTrue(blocks(tmp.resolve("f"), health, cache, c, System.currentTimeMillis() - 61 * 3_600_000L).contains("Page 1 / 2"));
        health.stop(0);
    }

    /** /shop blocks with the given file in the data folder, dated as given, and only health answering. */
    private String blocks(Path root, HttpServer health, Path file, String as, long modified) throws Exception {
        try (Harness h = new Harness(root)) {
            // Points the plug-in at the health-only server and turns off authentication, so the
            // joined player can use /shop unregistered.
            Files.writeString(h.dataFolder.resolve(".env"), "API_URL=http://127.0.0.1:" + health.getAddress().getPort());
            Files.writeString(h.dataFolder.resolve("config.yml"), "auth:\n  enabled: false\n");
            if (file != null)
                Files.setLastModifiedTime(Files.copy(file, h.dataFolder.resolve(as)), FileTime.fromMillis(modified));
            h.start();
            return view(h.run(h.server.join("fay", false), "/shop blocks"));
        }
    }

    private Path catalog() throws Exception {
        // The first 30 non-air materials, each in the blocks category with buy and sell prices of
        // 1.
        return Files.writeString(tmp.resolve("catalog.json"), "{\"items\":[" + Arrays.stream(Material.values())
                .filter(m -> !m.isAir()).limit(30).map(m -> "{\"id\":\"" + m + "\",\"material\":\"" + m
                        + "\",\"category\":\"blocks\",\"buy\":1,\"sell\":1}").collect(Collectors.joining(",")) + "]}");
    }

    private static void click(Harness h, StandInPlayer p, int... slots) {
        for (int slot : slots) {
            h.server.click(p, slot, LEFT);
            // Waits for idle after each click, so every screen change is done before the next
            // click.
            h.idle();
        }
    }

    /** Clicks once the 500 ms trade cooldown is over; the last message must hold the text. */
    private static void trade(Harness h, StandInPlayer p, int slot, ClickType type, String text) throws Exception {
        // Waits out the 500 ms cooldown so the click is not held back.
        Thread.sleep(500);
        h.server.click(p, slot, type);
        h.idle();
        assertTrue(Harness.last(p).contains(text), Harness.last(p));
    }

    private static int count(StandInPlayer p, Material material) {
        // Sums only storage slots, leaving out armour and off-hand.
        return Arrays.stream(p.getInventory().getStorageContents())
                .filter(s -> s != null && s.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    private static void shows(StandInPlayer p, String text) {
        assertTrue(view(p).contains(text), view(p));
    }

    private static int items(StandInPlayer p) {
        // Counts the detail hint in the lore of listed items; the -1 limit keeps a trailing empty
        // piece, so the count is pieces minus one.
        return view(p).split("Click to open details", -1).length - 1;
    }

    /** The open view: title, then each slot with material, name and lore. */
    private static String view(StandInPlayer p) {
        StringBuilder sb = new StringBuilder(PLAIN.serialize(p.getOpenInventory().title()));
        ItemStack[] slots = p.getOpenInventory().getTopInventory().getContents();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) continue;
            var meta = slots[i].getItemMeta();
            sb.append('|').append(i).append(':').append(slots[i].getType()).append(' ')
                    .append(PLAIN.serialize(meta.displayName()));
            if (meta.lore() != null) meta.lore().forEach(l -> sb.append(' ').append(PLAIN.serialize(l)));
        }
        return sb.toString();
    }
}
