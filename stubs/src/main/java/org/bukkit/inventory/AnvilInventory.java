// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory;

/** Slot 0 is the item to repair or rename, 1 the second input, 2 the result. */
public interface AnvilInventory extends Inventory {

    ItemStack getFirstItem();

    ItemStack getSecondItem();

    ItemStack getResult();

    void setResult(ItemStack result);
}
