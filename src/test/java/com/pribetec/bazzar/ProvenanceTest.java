/*
 * Checks the origin tag the plug-in keeps in an item's persistent data under its "origin" key:
 * CREATIVE or COMMAND when set, SURVIVAL when absent. Most steps fire host events straight through
 * callEvent and then read the tag from the item the event carries; commands and clicks go through
 * the server. start() fills the shared fields h, key and p, which every helper reads, so it must
 * run before any helper. Block tracking is probed through BlockBurnEvent: a tracked block has its
 * burn cancelled.
 */
package com.pribetec.bazzar;

import static com.pribetec.bazzar.Harness.last;
import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.event.Event;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.*;
import standin.host.inv.*;

class ProvenanceTest {

    /**
     * The three origin values; S is never written, o() returns it when an item has no tag.
     */
    private static final String C = "CREATIVE", M = "COMMAND", S = "SURVIVAL";
    private static final ClickType L = ClickType.LEFT;

    @TempDir
    Path tmp;
    /**
     * Built from the loaded plug-in in start(), so t() and o() only work after start().
     */
    private NamespacedKey key;
    private Harness h;
    private StandInPlayer p;

    /** Job 1: creative and command gains are tagged, survival ones stay clean; inv shows the tag. */
    @Test
    void acquisition() throws Exception {
        try (Harness h = start()) {
            // Lines naming Bo are sent as written; every other line is prefixed so player Al runs
            // it. Bo joins through one of these lines before his namespaced give.
            for (String line : List.of("give STONE 5", "/gamemode creative", "give DIRT 2", "/gamemode survival",
                    "/give SAND 3", "/loot", "give GLASS", "inv", "join Bo", "Bo /minecraft:give DIAMOND")) {
                h.server.console(line.contains("Bo") ? line : "Al " + line);
                // Each line gets twelve ticks, so tagging that runs on a later tick is finished
                // before the next gain.
                ticks();
            }
            // The inv line printed Al's inventory with its data containers; slot 1 holds the dirt
            // given while in creative.
            assertTrue(h.console().contains("1: DIRT x2 {pdc bazzar:origin=CREATIVE}"));
            StandInItem item = new StandInItem(h.server.world(), p.getLocation(), t(APPLE));
            on(new EntityPickupItemEvent(p, item, 0));
            ItemStack picked = t(APPLE);
            on(new InventoryCreativeEvent(p.getOpenInventory(), 4, picked));
            // Pairs each expected origin with a source: Al's slots 0 to 3, the picked-up apple,
            // the item from the creative-inventory event, and Bo's first slot after his give.
            assertEquals(List.of(S, C, M, M, M, C, M), List.of(o(0), o(1), o(2), o(3), o(item.getItemStack()), o(picked),
                    o(h.server.player("Bo").getInventory().getItem(0))));
        }
    }

    /** Job 2: workstations, stacking and dragging give the result the input's origin. */
    @Test
    void propagation() throws Exception {
        try (Harness h = start()) {
            // The grid holds a COMMAND log in slot 1 and an untagged planks result in slot 0.
            CraftingInventory ci = put(put(new StandInCraftingInventory(null), 1, t(OAK_LOG, M)), 0, t(OAK_PLANKS));
            on(new PrepareItemCraftEvent(ci, view(ci)));
            ItemStack prepared = ci.getResult();
            // A fresh untagged result before the craft event, so the craft step must tag it on its
            // own and not rely on the prepare step.
            ci.setResult(t(OAK_PLANKS));
            on(new CraftItemEvent(view(ci), 0, L));
            ItemStack smelt = t(IRON_INGOT), cook = t(IRON_INGOT), pot = t(POTION);
            // The source block is null; only the source and result stacks matter for the tag.
            on(new FurnaceSmeltEvent(null, t(RAW_IRON, M), smelt));
            on(new BlockCookEvent(null, t(RAW_IRON, M), cook));
            on(new BrewEvent(null, put(new StandInBrewerInventory(null), 3, t(NETHER_WART, M)), List.of(pot)));
            // Smithing inputs: a COMMAND ingot in slot 2 and an untagged sword in result slot 3.
            Inventory si = put(put(new StandInSmithingInventory(null), 2, t(NETHERITE_INGOT, M)), 3, t(NETHERITE_SWORD));
            ItemStack smith = t(NETHERITE_SWORD), grind = t(IRON_SWORD), drag = t(STONE);
            on(new PrepareSmithingEvent(view(si), smith));
            on(new SmithItemEvent(view(si), 3, L));
            on(new PrepareGrindstoneEvent(view(put(new StandInGrindstoneInventory(null), 1, t(IRON_SWORD, M))), grind));
            Inventory sc = put(put(new StandInStonecutterInventory(null), 0, t(STONE, M)), 1, t(STONE_BRICKS));
            // Taking from the stonecutter's result slot must copy the input's COMMAND tag onto
            // that result.
            on(new InventoryClickEvent(view(sc), 1, L));
            p.getInventory().setItem(1, t(STONE_BRICKS));
            // A click past the stonecutter's two slots is not a result take, so the plain stack
            // just put in player slot 1 must stay untagged.
            on(new InventoryClickEvent(view(sc), 3, L));
            assertEquals(S, o(1));
            // Dragging a COMMAND cursor stack must tag the stack it spreads into.
            on(new InventoryDragEvent(p.getOpenInventory(), t(STONE, M), Map.of(1, drag)));
            p.getInventory().setItem(0, t(STONE, M));
            p.setItemOnCursor(t(STONE));
            // Stacking a plain cursor onto a COMMAND slot must leave slot 0 tagged, not dilute it.
            h.server.click(p, 0, L);
            // Twelve results in all, one per step above, and each must carry COMMAND.
            for (ItemStack s : List.of(prepared, ci.getResult(), smelt, cook, pot, smith, si.getItem(3),
                    anvil(t(IRON_SWORD, M)), grind, sc.getItem(1), drag, p.getInventory().getItem(0))) {
                assertEquals(M, o(s));
            }
        }
    }

    /** Job 2 rules: the strongest origin wins; inner contents at any depth count. */
    @Test
    void mergeAndInnerRules() throws Exception {
        try (Harness h = start()) {
            // Mixing a COMMAND log and a CREATIVE log must yield a CREATIVE result, so CREATIVE
            // outranks COMMAND.
            CraftingInventory ci = put(put(put(new StandInCraftingInventory(null), 1, t(OAK_LOG, M)), 2, t(OAK_LOG, C)), 0,
                    t(OAK_PLANKS));
            on(new PrepareItemCraftEvent(ci, view(ci)));
            ItemStack smelt = t(IRON_INGOT, C), bundle = t(BUNDLE);
            // The smelt result already carries CREATIVE and the input COMMAND; the stronger tag on
            // the result must stay.
            on(new FurnaceSmeltEvent(null, t(RAW_IRON, M), smelt));
            p.getInventory().setItem(0, t(STONE, C));
            p.setItemOnCursor(t(STONE, M));
            h.server.click(p, 0, L);
            // The bundle itself is untagged; only the diamond inside it is CREATIVE.
            bundle.editMeta(m -> ((BundleMeta) m).addItem(t(DIAMOND, C)));
            ItemStack grind = t(BUNDLE);
            on(new PrepareGrindstoneEvent(view(put(new StandInGrindstoneInventory(null), 0, bundle)), grind));
            // The fifth case nests the bundle inside a shulker box, two levels down; the sixth
            // shows an unknown tag value, X, being treated as CREATIVE.
            assertEquals(List.of(C, C, C, C, C, C), List.of(o(ci.getResult()), o(smelt), o(0), o(grind),
                    o(anvil(box(bundle))), o(anvil(t(STONE, "X")))));
        }
    }

    /** Job 3: a creative-placed block is tracked across restarts and pistons, its drops taint once, burning stops. */
    @Test
    void creativeBlocks() throws Exception {
        // The first run places creative blocks at x 1, 2, 5 and 7; the second run opens the same
        // folder, so the tracking must have been saved.
        try (Harness h = start()) {
            h.run(p, "/gamemode creative");
            for (int x : new int[] {1, 2, 5, 7}) place(x);
        }
        try (Harness h = start()) {
            assertTrue(tracked(1));
            StandInItem drop = new StandInItem(h.server.world(), b(7).getLocation(), t(COBBLESTONE));
            StandInItem again = new StandInItem(h.server.world(), b(7).getLocation(), t(COBBLESTONE));
            // Block 7 is tracked, so its first drop is tagged CREATIVE and the block stops being
            // tracked.
            on(new BlockDropItemEvent(b(7), null, List.of(drop)));
            // Placed again by the new run's player, who never switched to creative, so the second
            // drop stays SURVIVAL.
            place(7);
            on(new BlockDropItemEvent(b(7), null, List.of(again)));
            // The piston at x 0 pushes blocks 1 and 2 east, so tracking must move to x 2 and x 3.
            on(new BlockPistonExtendEvent(b(0), List.of(b(1), b(2)), BlockFace.EAST));
            Block blown = b(2);
            // A tracked block must be taken out of the explosion list; the checks below expect it
            // turned to air, a CREATIVE item as the world's first item, and x 2 no longer tracked.
            assertTrue(on(new EntityExplodeEvent(null, List.of(blown))).blockList().isEmpty());
            assertEquals(List.of(C, S, C), List.of(o(drop.getItemStack()), o(again.getItemStack()),
                    o(h.server.world().items().get(0).getItemStack())));
            assertEquals(AIR, blown.getType());
            assertEquals(List.of(false, false, true, true, false),
                    List.of(tracked(1), tracked(2), tracked(3), tracked(5), tracked(7)));
            // A tracked block fading must end its tracking.
            on(new BlockFadeEvent(b(5)));
            assertFalse(tracked(5));
        }
    }

    /** Job 3 rules: tainted item or /setblock tracks, /give does not; turning to air untracks. */
    @Test
    void placementRules() throws Exception {
        try (Harness h = start()) {
            // Placing a shulker box that holds a COMMAND diamond tracks the block, since inner
            // contents count.
            place(1, box(t(DIAMOND, M)));
            place(2);
            // A /give on its own must not mark the next placement; x 3 is placed with a fresh
            // untagged stone.
            h.run(p, "/give STONE");
            place(3);
            // /setblock at x 4 marks that spot, so the placement there is tracked.
            h.run(p, "/setblock 4 64 0 stone");
            place(4);
            assertEquals(List.of(true, false, false, true), List.of(tracked(1), tracked(2), tracked(3), tracked(4)));
            // An entity changing the block to sand keeps tracking; only the change to air below
            // ends it.
            on(new EntityChangeBlockEvent(null, b(4), SAND));
            assertTrue(tracked(4));
            on(new EntityChangeBlockEvent(null, b(4), AIR));
            assertFalse(tracked(4));
        }
    }

    /** Job 4: tainted stacks and containers holding them stay out of the auction house and shop. */
    @Test
    void economy() throws Exception {
        try (Harness h = start()) {
            h.registered("Al");
            PlayerInventory inv = p.getInventory();
            // A COMMAND diamond in the main hand must be refused by the auction house.
            inv.setItemInMainHand(t(DIAMOND, M));
            h.run(p, "/ah sell 10");
            assertTrue(last(p).endsWith("Blocked: COMMAND items cannot enter the economy."));
            // The box itself is untagged; its CREATIVE diamond inside is enough to block it, and
            // the box must stay in the hand.
            inv.setItemInMainHand(box(t(DIAMOND, C)));
            h.run(p, "/ah sell 10");
            assertTrue(last(p).endsWith("Blocked: CREATIVE items cannot enter the economy."));
            assertEquals(SHULKER_BOX, inv.getItemInMainHand().getType());
            ItemStack stone = t(STONE, C);
            stone.setAmount(10);
            inv.setItem(0, stone);
            h.run(p, "/shop blocks");
            // Slot 9 opens the stone detail and slot 18 asks to sell ten; all ten are tainted, so
            // the sale is refused and the stack keeps its 10.
            h.server.click(p, 9, L);
            h.server.click(p, 18, L);
            assertTrue(last(p).contains("Blocked: 10x CREATIVE items are tainted and cannot be sold."));
            assertEquals(10, inv.getItem(0).getAmount());
        }
    }

    /**
     * Creates the harness on the test's folder and sets h, key and p; a second call in one test
     * replaces all three.
     */
    private Harness start() throws Exception {
        h = new Harness(tmp);
        key = new NamespacedKey(h.start(), "origin");
        h.server.console("join Al");
        p = h.server.player("Al");
        return h;
    }

    /**
     * Returns the event itself so callers can read its cancellation or lists after the handlers
     * ran.
     */
    private <T extends Event> T on(T event) {
        return h.server.callEvent(event);
    }

    private void ticks() {
        for (int i = 0; i < 12; i++) h.server.tick();
    }

    /**
     * With no origin given the stack is untagged; otherwise only the first value is written.
     */
    private ItemStack t(Material m, String... origin) {
        ItemStack s = new ItemStack(m);
        if (origin.length > 0) s.editMeta(x -> x.getPersistentDataContainer().set(key, PersistentDataType.STRING, origin[0]));
        return s;
    }

    private String o(int slot) {
        return o(p.getInventory().getItem(slot));
    }

    /**
     * A missing tag reads as SURVIVAL, so untagged and survival items compare equal.
     */
    private String o(ItemStack s) {
        String v = s.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
        return v == null ? S : v;
    }

    private ItemStack box(ItemStack inner) {
        ItemStack s = t(SHULKER_BOX);
        s.editMeta(m -> {
            // Bukkit hands out a copy of the box's state, so the edit reaches the meta only once
            // it is set back below.
            ShulkerBox state = (ShulkerBox) ((BlockStateMeta) m).getBlockState();
            state.getInventory().setItem(0, inner);
            ((BlockStateMeta) m).setBlockState(state);
        });
        return s;
    }

    private <I extends Inventory> I put(I inv, int slot, ItemStack s) {
        inv.setItem(slot, s);
        return inv;
    }

    /**
     * The player's own inventory is the bottom half of each view.
     */
    private InventoryView view(Inventory top) {
        return new StandInView(p, top, p.getInventory(), null);
    }

    /**
     * Opens an anvil with the given item in its first slot and fires the prepare event with an
     * untagged result of the same type; the returned result shows what tag the plug-in gave it.
     */
    private ItemStack anvil(ItemStack first) {
        AnvilView v = (AnvilView) p.openAnvil(null, true);
        v.setItem(0, first);
        ItemStack r = t(first.getType());
        on(new PrepareAnvilEvent(v, r));
        return r;
    }

    /**
     * A new block object at (x, 64, 0) on each call; tracking goes by position, so calls with the
     * same x refer to the same tracked spot.
     */
    private Block b(int x) {
        return new StandInBlock(h.server.world(), x, 64, 0, STONE);
    }

    /**
     * Without a hand item a plain untagged stone is placed.
     */
    private void place(int x, ItemStack... hand) {
        on(new BlockPlaceEvent(b(x), hand.length > 0 ? hand[0] : t(STONE), p));
    }

    /**
     * Fires a burn at x and reports whether it was cancelled, which happens only for tracked
     * blocks.
     */
    private boolean tracked(int x) {
        return on(new BlockBurnEvent(b(x))).isCancelled();
    }
}
