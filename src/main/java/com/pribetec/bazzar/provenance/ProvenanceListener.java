/*
 * Marks items as CREATIVE or COMMAND origin through a ProvenanceService, and passes that origin on
 * whenever items are crafted, smelted, brewed, smithed, cut, ground, stacked or dragged. Player
 * inventories are polled every 5 ticks and compared with a saved snapshot. Stacks that appear or
 * grow while a player is in creative mode, or within 3000 ms of a listed command, are marked.
 * Blocks placed in creative mode, with a blocked item or just after a block-placing command are
 * kept as world-salted coordinate keys in a set. That set is saved to a text file and follows the
 * block through drops, explosions, pistons, fading and entity changes. The command timestamp and
 * name maps are shared by the polling task, block placement and pickup handling.
 */
package com.pribetec.bazzar.provenance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.StonecutterInventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracks item origin via Bukkit events. Listens for many events:
 *   - Block place in creative → block is tracked as creative-placed.
 *   - Block drop from creative-placed block → CREATIVE taint on drops.
 *   - Creative mode inventory → taint item on clone.
 *   - Command item spawn → COMMAND taint on commanded items.
 *   - Crafting with tainted ingredient → merged taint on result.
 *   - Furnace smelting with tainted ingredient → merged taint on output.
 */
public final class ProvenanceListener implements Listener {

    /**
     * Marks and reads item origin; every taint and origin check in this listener goes through it.
     */
    private final ProvenanceService provenance;
    /**
     * Supplies the scheduler, the data folder that holds the saved block file, the logger and the
     * online-player list.
     */
    private final JavaPlugin plugin;
    /**
     * Keys built by blockKey for positions that hold creative-placed blocks. It is filled from
     * disk in the constructor and rewritten to disk after most changes.
     */
    private final Set<Long> creativePlacedBlocks = ConcurrentHashMap.newKeySet();
    /**
     * Name of the file in the plugin data folder that holds one decimal key per line.
     */
    private static final String CREATIVE_BLOCKS_FILE = "creative-blocks.dat";

    /**
     * The saved block keys must be loaded before any event can check them, so loading happens
     * before the polling task is started.
     */
    public ProvenanceListener(final JavaPlugin plugin, final ProvenanceService provenance) {
        this.plugin = plugin;
        this.provenance = provenance;
        // If the file is missing or unreadable, the set starts empty.
        loadCreativeBlocks();

        // Periodically scan players for new/changed items.
        // Items that weren't there before while in creative or right after a tracked command = tainted.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::scanCreativeDiff, 10L, 5L);
    }

    /**
     * Holds the storage contents of each player from the last poll. It is the baseline that
     * scanCreativeDiff compares against to find stacks that appeared or grew.
     */
    private final Map<UUID, ItemStack[]> creativeSnapshot = new ConcurrentHashMap<>();

    /**
     * Runs every 5 ticks and compares each online player's storage slots with the stored snapshot.
     * A slot counts as new if it was empty before, changed type or grew in amount. For example, 10
     * stone growing to 12 stone marks the whole stack. CREATIVE is chosen over COMMAND when both
     * apply.
     */
    private void scanCreativeDiff() {
        for (var p : plugin.getServer().getOnlinePlayers()) {
            final var uuid = p.getUniqueId();
            var cur = p.getInventory().getStorageContents();
            var prev = creativeSnapshot.get(uuid);
            final boolean isCreative = p.getGameMode() == GameMode.CREATIVE;
            // Calling isRecentCommand can also clear an expired command entry for this player.
            final boolean recentCmd = isRecentCommand(uuid);
            // Outside creative mode and the command window, only the baseline is refreshed. The
            // next creative or command poll then compares against what the player had just before.
            if (!isCreative && !recentCmd) {
                creativeSnapshot.put(uuid, cloneSnapshot(cur));
                continue;
            }

            // A player with no baseline yet only gets one recorded. Items held at that first poll
            // are never treated as new.
            if (prev == null) {
                creativeSnapshot.put(uuid, cloneSnapshot(cur));
                continue;
            }
            // Only indexes present in both arrays are compared, so extra slots in a longer array
            // are not checked.
            for (int i = 0; i < cur.length && i < prev.length; i++) {
                final var now = cur[i];
                final var before = prev[i];
                if (now == null || now.getType().isAir()) continue;
                // Stacks that already carry a non-SURVIVAL origin are skipped, so an existing
                // taint is never overwritten here.
                if (provenance.getOrigin(now) != ItemOrigin.SURVIVAL) continue; // already tainted
                boolean isNew = before == null || before.getType().isAir()
                    || before.getType() != now.getType()
                    || before.getAmount() < now.getAmount();
                if (isNew) {
                    if (isCreative) provenance.taint(now, ItemOrigin.CREATIVE);
                    else if (recentCmd) provenance.taint(now, ItemOrigin.COMMAND);
                }
            }
            // Also check cursor
            final var cursor = p.getItemOnCursor();
            // The cursor has no snapshot entry, so any untainted cursor item is marked while the
            // creative or command condition holds.
            if (cursor != null && !cursor.getType().isAir()
                    && provenance.getOrigin(cursor) == ItemOrigin.SURVIVAL) {
                if (isCreative) provenance.taint(cursor, ItemOrigin.CREATIVE);
                else if (recentCmd) provenance.taint(cursor, ItemOrigin.COMMAND);
            }
            // The baseline is taken after marking, so a stack that has already been compared does
            // not count as new on the next poll.
            creativeSnapshot.put(uuid, cloneSnapshot(cur));
        }
    }

    /**
     * Copies each stack with clone so that later changes to the live stacks do not alter the
     * stored baseline. Null slots stay null.
     */
    private ItemStack[] cloneSnapshot(final ItemStack[] src) {
        var copy = new ItemStack[src.length];
        for (int i = 0; i < src.length; i++) copy[i] = src[i] == null ? null : src[i].clone();
        return copy;
    }

    /**
     * Reads the file written by saveCreativeBlocks. Each trimmed line is parsed as a long, and
     * lines that fail to parse are skipped one by one without aborting the load.
     */
    private void loadCreativeBlocks() {
        File f = new File(plugin.getDataFolder(), CREATIVE_BLOCKS_FILE);
        // With no file, the set stays empty and nothing is logged.
        if (!f.isFile()) return;
        try {
            var lines = Files.readAllLines(f.toPath());
            for (var l : lines) {
                try { creativePlacedBlocks.add(Long.parseLong(l.trim())); } catch (NumberFormatException ignored) {}
            }
            if (!creativePlacedBlocks.isEmpty())
                plugin.getLogger().info("Loaded " + creativePlacedBlocks.size() + " creative-placed blocks.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not load creative blocks: " + e.getMessage());
        }
    }

    /**
     * Rewrites the whole file from the current set, one key per line. This is the format
     * loadCreativeBlocks reads. The data folder is created if it is missing, and I/O failures are
     * only logged.
     */
    private void saveCreativeBlocks() {
        File f = new File(plugin.getDataFolder(), CREATIVE_BLOCKS_FILE);
        try {
            Files.createDirectories(f.getParentFile().toPath());
            var sb = new StringBuilder();
            for (var k : creativePlacedBlocks) sb.append(k).append('\n');
            Files.writeString(f.toPath(), sb.toString());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save creative blocks: " + e.getMessage());
        }
    }

    // ── Creative mode inventory ──────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreativeInventory(final InventoryCreativeEvent event) {
        // Every non-air cursor and clicked item in a creative inventory action is marked CREATIVE
        // directly on the event's stacks.
        final var cursor = event.getCursor();
        if (cursor != null && !cursor.getType().isAir()) {
            provenance.taint(cursor, ItemOrigin.CREATIVE);
        }
        var current = event.getCurrentItem();
        if (current != null && !current.getType().isAir()) {
            provenance.taint(current, ItemOrigin.CREATIVE);
        }
        // In creative mode, the stack that ends up in storage also gets a next-tick pass. The
        // cursor is preferred over the clicked item when choosing which material to look for.
        if (event.getWhoClicked() instanceof Player p
                && p.getGameMode() == GameMode.CREATIVE) {
            // The player just took the selected item — mark it creative
            var taken = (cursor != null && !cursor.getType().isAir()) ? cursor : current;
            if (taken != null && !taken.getType().isAir()) {
                final Material mat = taken.getType();
                // Next tick, taint the first untainted stack of this type in the inventory
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Only the first SURVIVAL stack of the material is marked, so other stacks of
                    // the same type keep their origin.
                    for (var s : p.getInventory().getStorageContents()) {
                        if (s != null && s.getType() == mat
                                && provenance.getOrigin(s) == ItemOrigin.SURVIVAL) {
                            provenance.taint(s, ItemOrigin.CREATIVE);
                            break;
                        }
                    }
                });
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(final PlayerGameModeChangeEvent event) {
        // Game mode changes do not alter item provenance.
    }

    /**
     * A placement is tracked if the player is in creative mode, the held item is blocked by the
     * service, or a clone, fill or setblock command ran within the window. Each tracked placement
     * rewrites the whole file.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(final BlockPlaceEvent event) {
        var p = event.getPlayer();
        boolean isCreative = p.getGameMode() == GameMode.CREATIVE;
        var inHand = event.getItemInHand();
        boolean itemTainted = inHand != null && provenance.isBlocked(inHand);
        boolean recentBlockCommand = isRecentBlockCommand(p.getUniqueId());
        if (isCreative || itemTainted || recentBlockCommand) {
            var b = event.getBlockPlaced();
            creativePlacedBlocks.add(blockKey(b));
            saveCreativeBlocks();
        }
    }

    /**
     * Drops are marked when the block's key was tracked, or when the breaker is in creative mode.
     * Both cases can apply to the same drop, and each sets CREATIVE.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockDrop(final BlockDropItemEvent event) {
        var block = event.getBlock();
        long key = blockKey(block);
        // Stacks are tainted and written back with setItemStack so the dropped entities carry the
        // taint. The block is gone, so its key leaves the set.
        if (creativePlacedBlocks.remove(key)) {
            for (Item entity : event.getItems()) {
                ItemStack stack = entity.getItemStack();
                provenance.taint(stack, ItemOrigin.CREATIVE);
                entity.setItemStack(stack);
            }
            saveCreativeBlocks();
        }
        // Also taint drops from blocks broken by creative players
        var breaker = event.getPlayer();
        // getPlayer is checked for null before its game mode is read.
        if (breaker != null && breaker.getGameMode() == GameMode.CREATIVE) {
            for (Item entity : event.getItems()) {
                ItemStack stack = entity.getItemStack();
                provenance.taint(stack, ItemOrigin.CREATIVE);
                entity.setItemStack(stack);
            }
        }
    }

    /**
     * Runs at HIGHEST rather than MONITOR so that tracked blocks are taken out of the block list
     * before the explosion uses it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(final EntityExplodeEvent event) {
        handleExplosionBlocks(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(final BlockExplodeEvent event) {
        handleExplosionBlocks(event.blockList());
    }

    /**
     * Takes creative-placed blocks out of the explosion, drops their loot
     * tainted as CREATIVE, clears the blocks and stops tracking them.
     */
    private void handleExplosionBlocks(final List<Block> blocks) {
        // Tracks whether any key was removed, so the file is only rewritten when the set actually
        // changed.
        boolean removedAny = false;
        var it = blocks.listIterator();
        while (it.hasNext()) {
            var b = it.next();
            long key = blockKey(b);
            // Blocks that are not tracked stay in the list and are left to the explosion's normal
            // handling.
            if (!creativePlacedBlocks.contains(key)) continue;
            // Handle this block here instead of letting the explosion drop it.
            it.remove();
            // Generate the natural loot this block would drop
            for (var drop : b.getDrops()) {
                // Each natural drop is marked before it is spawned, so the item entity carries the
                // CREATIVE origin from the start.
                provenance.taint(drop, ItemOrigin.CREATIVE);
                // Drop at the block's location as a loose item entity.
                b.getWorld().dropItemNaturally(b.getLocation(), drop);
            }
            // Replace with air — same visual as if the explosion did it.
            b.setType(Material.AIR, false);
            // The position no longer holds a creative-placed block.
            creativePlacedBlocks.remove(key);
            removedAny = true;
        }
        if (removedAny) {
            // The save is deferred to the next tick with runTask instead of writing inside the
            // event.
            plugin.getServer().getScheduler().runTask(plugin, this::saveCreativeBlocks);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(final BlockPistonExtendEvent event) {
        // Each tracked block's key is moved to the neighbouring position in the event's direction.
        // For example, tracked blocks at x=0 and x=1 pushed toward +x first remove keys 0 and 1,
        // then add keys 1 and 2, so both stay tracked.
        boolean dirty = false;
        final List<Long> moved = new ArrayList<>();
        for (var b : event.getBlocks()) {
            long from = blockKey(b);
            if (!creativePlacedBlocks.contains(from)) continue;
            var to = b.getRelative(event.getDirection());
            moved.add(blockKey(to));
            creativePlacedBlocks.remove(from);
            dirty = true;
        }
        // Added after every removal, so a key moved onto a block that moves on is not removed.
        creativePlacedBlocks.addAll(moved);
        // The file is rewritten only if at least one tracked block moved.
        if (dirty) saveCreativeBlocks();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(final BlockPistonRetractEvent event) {
        // Uses the same two-phase remove-then-add key move as onPistonExtend, here with the
        // retract event's blocks and direction.
        boolean dirty = false;
        final List<Long> moved = new ArrayList<>();
        for (var b : event.getBlocks()) {
            long from = blockKey(b);
            if (!creativePlacedBlocks.contains(from)) continue;
            var to = b.getRelative(event.getDirection());
            moved.add(blockKey(to));
            creativePlacedBlocks.remove(from);
            dirty = true;
        }
        // Added after every removal, so a key moved onto a block that moves on is not removed.
        creativePlacedBlocks.addAll(moved);
        // The file is rewritten only if at least one tracked block moved.
        if (dirty) saveCreativeBlocks();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChangeBlock(final EntityChangeBlockEvent event) {
        var b = event.getBlock();
        long key = blockKey(b);
        // Untracked positions are ignored. For a tracked block, only a change to AIR ends
        // tracking; any other target material keeps the key.
        if (!creativePlacedBlocks.contains(key)) return;
        // The block at this position turns into air: stop tracking it.
        if (event.getTo() == Material.AIR) {
            creativePlacedBlocks.remove(key);
            saveCreativeBlocks();
        }
    }

    /**
     * Burning of a tracked block is cancelled. The block stays in place and keeps its key, so it
     * cannot vanish without its removal being recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBurn(final BlockBurnEvent event) {
        var b = event.getBlock();
        long key = blockKey(b);
        if (creativePlacedBlocks.contains(key)) {
            event.setCancelled(true);
        }
    }

    /**
     * A tracked block that fades stops being tracked, and the file is rewritten.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFade(final BlockFadeEvent event) {
        var b = event.getBlock();
        long key = blockKey(b);
        if (creativePlacedBlocks.contains(key)) {
            creativePlacedBlocks.remove(key);
            saveCreativeBlocks();
        }
    }

    /**
     * Only player pickups are handled. The marked stack is written back with setItemStack so that
     * the picked-up entity's item carries the COMMAND origin.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(final EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;
        var stack = event.getItem().getItemStack();
        // Taint picked-up items if player ran a taint command recently and item is fresh
        if (isRecentCommand(p.getUniqueId())) {
            // Only SURVIVAL stacks are marked, so an existing CREATIVE or other origin is kept.
            if (provenance.getOrigin(stack) == ItemOrigin.SURVIVAL) {
                provenance.taint(stack, ItemOrigin.COMMAND);
                event.getItem().setItemStack(stack);
            }
        }
    }

    // ── Crafting ─────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPrepareCraft(final PrepareItemCraftEvent event) {
        // Origins of all non-air matrix ingredients are folded with ProvenanceService.merge,
        // starting from SURVIVAL. A non-SURVIVAL result is put on a clone of the preview, which
        // replaces the result slot.
        var result = event.getInventory().getResult();
        if (result == null || result.getType().isAir()) return;
        final var inv = event.getInventory();
        var merged = ItemOrigin.SURVIVAL;
        for (var ingredient : inv.getMatrix()) {
            if (ingredient == null || ingredient.getType().isAir()) continue;
            merged = ProvenanceService.merge(merged, provenance.getOrigin(ingredient));
            // The scan stops once the merged origin is CREATIVE, and the remaining ingredients are
            // not read.
            if (merged == ItemOrigin.CREATIVE) break;
        }
        if (merged != ItemOrigin.SURVIVAL) {
            var copy = result.clone();
            provenance.taint(copy, merged);
            event.getInventory().setResult(copy);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(final CraftItemEvent event) {
        // On the actual craft, the same merge over the matrix is applied in place to the clicked
        // result stack, with no early stop.
        var result = event.getCurrentItem();
        if (result == null || result.getType().isAir()) return;
        var merged = ItemOrigin.SURVIVAL;
        for (var ingredient : event.getInventory().getMatrix()) {
            if (ingredient == null || ingredient.getType().isAir()) continue;
            merged = ProvenanceService.merge(merged, provenance.getOrigin(ingredient));
        }
        if (merged != ItemOrigin.SURVIVAL) {
            provenance.taint(result, merged);
        }
    }

    // ── Furnace smelting ─────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFurnaceSmelt(final FurnaceSmeltEvent event) {
        // The smelted result takes the source item's origin when it is not SURVIVAL. HIGHEST
        // priority sets this before MONITOR listeners see the event.
        var source = event.getSource();
        var result = event.getResult();
        if (source == null || result == null) return;
        var srcOrigin = provenance.getOrigin(source);
        if (srcOrigin != ItemOrigin.SURVIVAL) {
            provenance.taint(result, srcOrigin);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockCook(final BlockCookEvent event) {
        // Uses the same source-to-result origin copy as furnace smelting, for blocks that cook
        // items.
        var source = event.getSource();
        var result = event.getResult();
        if (source == null || result == null) return;
        var srcOrigin = provenance.getOrigin(source);
        if (srcOrigin != ItemOrigin.SURVIVAL) {
            provenance.taint(result, srcOrigin);
        }
    }

    // ── Brewing: ingredient taint propagates to potions ──────────────────────
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBrew(final BrewEvent event) {
        // Only the ingredient's origin is used. Every non-air potion in the results is given that
        // origin, whatever the origin of the bottles.
        var inv = event.getContents();
        var ingredient = inv.getIngredient();
        if (ingredient == null || ingredient.getType().isAir()) return;
        var ingOrigin = provenance.getOrigin(ingredient);
        if (ingOrigin == ItemOrigin.SURVIVAL) return;
        for (var pot : event.getResults()) {
            if (pot == null || pot.getType().isAir()) continue;
            provenance.taint(pot, ingOrigin);
        }
    }

    // ── Smithing ─────────────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPrepareSmithing(final PrepareSmithingEvent event) {
        // Origins of all non-air stacks in the smithing inventory are merged, and a non-SURVIVAL
        // result marks the previewed result.
        var result = event.getResult();
        if (result == null || result.getType().isAir()) return;
        var merged = ItemOrigin.SURVIVAL;
        for (var s : event.getInventory().getStorageContents()) {
            if (s == null || s.getType().isAir()) continue;
            merged = ProvenanceService.merge(merged, provenance.getOrigin(s));
        }
        if (merged != ItemOrigin.SURVIVAL) provenance.taint(result, merged);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSmith(final SmithItemEvent event) {
        // On the actual smithing, the same merge is applied to the clicked result stack.
        var result = event.getCurrentItem();
        if (result == null || result.getType().isAir()) return;
        var merged = ItemOrigin.SURVIVAL;
        for (var s : event.getInventory().getStorageContents()) {
            if (s == null || s.getType().isAir()) continue;
            merged = ProvenanceService.merge(merged, provenance.getOrigin(s));
        }
        if (merged != ItemOrigin.SURVIVAL) provenance.taint(result, merged);
    }

    // ── Anvil: rename, combine ───────────────────────────────────────────────
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPrepareAnvil(final PrepareAnvilEvent event) {
        // A null input slot counts as SURVIVAL. The two inputs are merged, and the result is
        // marked only if the merge is not SURVIVAL.
        var first = event.getInventory().getFirstItem();
        var second = event.getInventory().getSecondItem();
        var result = event.getResult();
        if (result == null || result.getType().isAir()) return;
        var firstOrigin = first == null ? ItemOrigin.SURVIVAL : provenance.getOrigin(first);
        var secondOrigin = second == null ? ItemOrigin.SURVIVAL : provenance.getOrigin(second);
        var merged = ProvenanceService.merge(firstOrigin, secondOrigin);
        // If either input holds tainted inner items, the result is treated as creative.
        if (provenance.hasTaintedInner(first) || provenance.hasTaintedInner(second)) {
            merged = ProvenanceService.merge(merged, ItemOrigin.CREATIVE);
        }
        if (merged != ItemOrigin.SURVIVAL) provenance.taint(result, merged);
    }

    // ── Stonecutter — result inherits the input's taint ──────────────────────
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStonecutterClick(final InventoryClickEvent event) {
        // Non-stonecutter inventories return at once.
        if (!(event.getInventory() instanceof StonecutterInventory inv)) return;
        // Only clicks on the output slot are handled. This handler also receives every other
        // InventoryClickEvent, so the raw slot is compared: slot 1 of the player's own is not it.
        if (event.getRawSlot() != 1) return; // raw slot 1 = output
        // The output takes the input's origin. If the input holds tainted inner items, that origin
        // is also merged with CREATIVE.
        var input = inv.getInputItem();
        var result = event.getCurrentItem();
        if (input == null || result == null || result.getType().isAir()) return;
        var o = provenance.getOrigin(input);
        if (provenance.hasTaintedInner(input)) o = ProvenanceService.merge(o, ItemOrigin.CREATIVE);
        if (o != ItemOrigin.SURVIVAL) {
            provenance.taint(result, o);
        }
    }

    // ── Grindstone — result keeps the inputs' taint ──────────────────────────
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPrepareGrindstone(final PrepareGrindstoneEvent event) {
        // Uses the same rule as the anvil: both slots are merged, CREATIVE is added for tainted
        // inner items, and a non-SURVIVAL result marks the preview.
        var upper = event.getInventory().getUpperItem();
        var lower = event.getInventory().getLowerItem();
        var result = event.getResult();
        if (result == null || result.getType().isAir()) return;
        var upperOrigin = upper == null ? ItemOrigin.SURVIVAL : provenance.getOrigin(upper);
        var lowerOrigin = lower == null ? ItemOrigin.SURVIVAL : provenance.getOrigin(lower);
        var merged = ProvenanceService.merge(upperOrigin, lowerOrigin);
        if (provenance.hasTaintedInner(upper) || provenance.hasTaintedInner(lower)) {
            merged = ProvenanceService.merge(merged, ItemOrigin.CREATIVE);
        }
        if (merged != ItemOrigin.SURVIVAL) provenance.taint(result, merged);
    }

    // ── Furnace extract — taint items taken from furnace in creative ─────────
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurnaceExtract(final FurnaceExtractEvent event) {
        // Only players in creative mode are handled. The extracted material and amount are matched
        // against the inventory on the next tick, after the items have been added.
        var p = event.getPlayer();
        if (p == null || p.getGameMode() != GameMode.CREATIVE) return;
        final Material mat = event.getItemType();
        // Next tick, mark untainted items of this type in the player's inventory as creative
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            taintNewItems(p, mat, event.getItemAmount(), ItemOrigin.CREATIVE);
        });
    }

    /**
     * Only acts when cursor and clicked slot hold the same non-air type, which is the case where
     * the two can stack. Each side is marked only if the merged origin is not SURVIVAL and differs
     * from its own origin.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(final InventoryClickEvent event) {
        final var cursor = event.getCursor();
        final var current = event.getCurrentItem();
        if (cursor == null || current == null) return;
        if (cursor.getType().isAir() || current.getType().isAir()) return;
        if (cursor.getType() != current.getType()) return;

        final var cursorOrigin = provenance.getOrigin(cursor);
        final var currentOrigin = provenance.getOrigin(current);
        final var merged = ProvenanceService.merge(cursorOrigin, currentOrigin);

        // Stacking tainted+survival merges taint onto both items
        if (merged != ItemOrigin.SURVIVAL && merged != cursorOrigin) {
            provenance.taint(cursor, merged);
        }
        if (merged != ItemOrigin.SURVIVAL && merged != currentOrigin) {
            provenance.taint(current, merged);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDrag(final InventoryDragEvent event) {
        // Every slot filled by the drag gets the origin of the dragged cursor stack. SURVIVAL
        // cursors change nothing.
        final var oldCursor = event.getOldCursor();
        if (oldCursor == null || oldCursor.getType().isAir()) return;
        final var origin = provenance.getOrigin(oldCursor);
        if (origin == ItemOrigin.SURVIVAL) return;
        event.getNewItems().values().forEach(stack -> provenance.taint(stack, origin));
    }

    // ── Command tracking ─────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onCommandPreprocess(final PlayerCommandPreprocessEvent event) {
        // Takes the first whitespace-separated word, lowercased, with the first slash and any
        // namespace removed. For example, "/GIVE @p stone" and "/minecraft:give @p stone" give "give".
        final String command = event.getMessage().toLowerCase().split("\\s+")[0].replaceFirst("^/([^:]*:)?", "");
        // Only names in TAINTED_COMMANDS start the window. The time and the name are stored per
        // player, and isRecentCommand and isRecentBlockCommand read them.
        if (TAINTED_COMMANDS.contains(command)) {
            final var uuid = event.getPlayer().getUniqueId();
            recentCommand.put(uuid, System.currentTimeMillis());
            recentCommandName.put(uuid, command);

            // Schedules scanCommandItems at 1 tick and again at 20 ticks after the command.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> scanCommandItems(uuid), 1L);
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> scanCommandItems(uuid), 20L);
        }
    }

    /**
     * Returns early for offline players or after the command window has ended. It then walks the
     * storage contents without changing any stack.
     */
    private void scanCommandItems(final UUID uuid) {
        Player p = plugin.getServer().getPlayer(uuid);
        if (p == null || !isRecentCommand(uuid)) return;
        for (var stack : p.getInventory().getStorageContents()) {
            if (stack == null || stack.getType().isAir()) continue;
            var origin = provenance.getOrigin(stack);
            if (origin != ItemOrigin.SURVIVAL) continue; // already tainted, skip
            // Untagged items are left as they are here.
        }
    }

    /**
     * Expiry is checked lazily, and an expired entry is removed from both maps. For example, a
     * command at 1000 ms is still recent at 4000 ms (3000 is not above 3000), but expired at 4001
     * ms.
     */
    private boolean isRecentCommand(final UUID uuid) {
        Long t = recentCommand.get(uuid);
        if (t == null) return false;
        if (System.currentTimeMillis() - t > COMMAND_WINDOW_MS) {
            recentCommand.remove(uuid);
            recentCommandName.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * True only within the window and when the last recorded command is clone, fill or setblock. A
     * later give within the window replaces the stored name, so this returns false.
     */
    private boolean isRecentBlockCommand(final UUID uuid) {
        if (!isRecentCommand(uuid)) return false;
        String name = recentCommandName.get(uuid);
        return name != null && BLOCK_PLACE_COMMANDS.contains(name);
    }

    /**
     * Marks whole SURVIVAL stacks of the material until their amounts cover the requested amount.
     * For example, with amount 10 and stacks of 6 and 8, both stacks are marked (remaining goes 4,
     * then -4) and the loop stops.
     */
    private void taintNewItems(final Player p, final Material mat, final int amount, final ItemOrigin origin) {
        int remaining = amount;
        for (var stack : p.getInventory().getStorageContents()) {
            if (stack == null || stack.getType() != mat) continue;
            var current = provenance.getOrigin(stack);
            if (current != ItemOrigin.SURVIVAL) continue;
            provenance.taint(stack, origin);
            remaining -= stack.getAmount();
            if (remaining <= 0) return;
        }
    }

    /**
     * Time in milliseconds of each player's last listed command. isRecentCommand removes the entry
     * once it is older than COMMAND_WINDOW_MS.
     */
    private final Map<UUID, Long> recentCommand = new ConcurrentHashMap<>();
    /**
     * Name of that last command, removed together with its timestamp. isRecentBlockCommand reads
     * it.
     */
    private final Map<UUID, String> recentCommandName = new ConcurrentHashMap<>();
    /**
     * Length in milliseconds of the window after a listed command during which new items count as
     * COMMAND.
     */
    private static final long COMMAND_WINDOW_MS = 3000;
    private static final Set<String> TAINTED_COMMANDS = Set.of(
        "give", "i", "item", "loot", "clone", "fill", "setblock", "summon", "gamerule"
    );
    /**
     * Commands that place blocks. A placement made during their window is tracked like a creative
     * placement.
     */
    private static final Set<String> BLOCK_PLACE_COMMANDS = Set.of("clone", "fill", "setblock");

    /**
     * A compact block-coordinate key for tracking creative-placed blocks.
     * Hash of the block coordinates XORed with the world UUID bits.
     */
    public static long blockKey(final Block b) {
        // The coordinates are multiplied as longs, so the products cannot overflow int. For
        // example, x=1, y=64, z=0 gives 3129871 ^ 0 ^ 64 = 3129935 before the world's UUID halves
        // are XORed in. The same coordinates in different worlds therefore give different keys.
        var w = b.getWorld();
        final long k = (b.getX() * 3129871L)
            ^ (b.getZ() * 116129781L)
            ^ b.getY();
        return k ^ w.getUID().getMostSignificantBits() ^ w.getUID().getLeastSignificantBits();
    }

    /**
     * Remove a block from the creative-placed set.
     */
    public void clearCreativeBlock(final long key) {
        // Removes the key from memory only. The file keeps the key until the next call to
        // saveCreativeBlocks.
        creativePlacedBlocks.remove(key);
    }
}
