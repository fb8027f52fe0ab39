// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

/**
 * An open window: the top inventory (chest, anvil, ...) above the player's own. Raw slots count
 * the top's slots first, then the bottom's.
 */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    Component title();

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    ItemStack getCursor();

    /** The inventory a raw slot belongs to, or null outside the window. */
    Inventory getInventory(int rawSlot);

    /** The slot index within the inventory that holds the raw slot. */
    int convertSlot(int rawSlot);

    void close();
}
