// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory;

/**
 * A grindstone: slot 0 is the upper input, 1 the lower input, 2 the result.
 */
public interface GrindstoneInventory extends Inventory {

    /** The upper input's stack, or null. */
    ItemStack getUpperItem();

    /** The lower input's stack, or null. */
    ItemStack getLowerItem();
}
