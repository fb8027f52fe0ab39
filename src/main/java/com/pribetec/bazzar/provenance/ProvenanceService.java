package com.pribetec.bazzar.provenance;

import java.util.Arrays;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads and writes an item's origin. The origin is stored as the constant's name in the item's
 * PersistentDataContainer under the plug-in's "origin" key, so it travels with the stack through
 * inventories, chests and item entities.
 */
public final class ProvenanceService {

    private final NamespacedKey originKey;

    public ProvenanceService(final JavaPlugin plugin) {
        this.originKey = new NamespacedKey(plugin, "origin");
    }

    /**
     * The stack's own origin, without looking inside containers. Null, air and untagged stacks are
     * SURVIVAL.
     */
    public ItemOrigin getOrigin(final ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return ItemOrigin.SURVIVAL;
        final String tag = stack.getItemMeta().getPersistentDataContainer()
                .get(originKey, PersistentDataType.STRING);
        if (tag == null) return ItemOrigin.SURVIVAL;
        try {
            return ItemOrigin.valueOf(tag);
        } catch (IllegalArgumentException e) {
            // Only this plug-in writes the key, so an unknown value was tampered with or comes
            // from another version. It is treated as the strongest taint rather than as clean.
            return ItemOrigin.CREATIVE;
        }
    }

    /**
     * Tags the stack in place with the merge of its current origin and {@code origin}, so a taint
     * never weakens. Nothing is written while the result is SURVIVAL: an untagged stack stays
     * untagged and keeps stacking with other clean stacks.
     */
    public void taint(final ItemStack stack, final ItemOrigin origin) {
        if (stack == null || stack.getType().isAir()) return;
        final ItemOrigin merged = merge(getOrigin(stack), origin);
        if (merged == ItemOrigin.SURVIVAL) return;
        stack.editMeta(meta -> meta.getPersistentDataContainer()
                .set(originKey, PersistentDataType.STRING, merged.name()));
    }

    /** The stronger of the two origins, e.g. merge(COMMAND, CREATIVE) is CREATIVE. */
    public static ItemOrigin merge(final ItemOrigin a, final ItemOrigin b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    /** True when a shulker box's or bundle's contents, at any depth, hold a tainted item. */
    public boolean hasTaintedInner(final ItemStack stack) {
        return innerOrigin(stack) != ItemOrigin.SURVIVAL;
    }

    /** The stack's own origin merged with that of everything it carries. */
    public ItemOrigin deepOrigin(final ItemStack stack) {
        return merge(getOrigin(stack), innerOrigin(stack));
    }

    /** True when the stack, or anything it carries, may not enter the economy. */
    public boolean isBlocked(final ItemStack stack) {
        return deepOrigin(stack) != ItemOrigin.SURVIVAL;
    }

    /**
     * Merged deep origin of the items inside a shulker box or bundle; SURVIVAL for anything else.
     * Going through deepOrigin covers a bundle packed inside a shulker box.
     */
    private ItemOrigin innerOrigin(final ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return ItemOrigin.SURVIVAL;
        // getItemMeta returns a copy, so reading the block state here changes nothing on the item.
        final ItemMeta meta = stack.getItemMeta();
        final List<ItemStack> inner;
        if (meta instanceof BlockStateMeta bsm && bsm.getBlockState() instanceof ShulkerBox box) {
            inner = Arrays.asList(box.getInventory().getContents());
        } else if (meta instanceof BundleMeta bundle) {
            inner = bundle.getItems();
        } else {
            return ItemOrigin.SURVIVAL;
        }
        ItemOrigin merged = ItemOrigin.SURVIVAL;
        for (final ItemStack item : inner) {
            // Empty slots of the shulker box come back as null.
            if (item == null) continue;
            merged = merge(merged, deepOrigin(item));
            if (merged == ItemOrigin.CREATIVE) break;
        }
        return merged;
    }
}
