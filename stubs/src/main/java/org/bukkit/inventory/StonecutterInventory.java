// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory;

/**
 * A stonecutter: slot 0 is the input, 1 the result.
 */
public interface StonecutterInventory extends Inventory {

    /** The input's stack, or null. */
    ItemStack getInputItem();
}
