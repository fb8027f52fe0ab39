// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory;

/**
 * A crafting grid with its result: slot 0 is the result, the slots after it the matrix (nine at a
 * crafting table, four in the player's own grid).
 */
public interface CraftingInventory extends Inventory {

    /** The result slot's stack, or null. */
    ItemStack getResult();

    /** The matrix slots in order; empty slots are null. */
    ItemStack[] getMatrix();

    /** Puts a copy of the stack in the result slot; null empties it. */
    void setResult(ItemStack newResult);
}
