// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory;

/**
 * A brewing stand: slots 0 to 2 hold the bottles, 3 the ingredient, 4 the blaze powder fuel.
 */
public interface BrewerInventory extends Inventory {

    /** The ingredient slot's stack, or null. */
    ItemStack getIngredient();
}
