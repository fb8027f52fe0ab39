// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/**
 * A player takes the result out of a crafting grid; {@link #getCurrentItem()} is the result.
 */
public class CraftItemEvent extends InventoryClickEvent {

    /**
     * The real constructor also takes the recipe, slot type and action.
     *
     * @param what a view whose top inventory is a {@link CraftingInventory}
     */
    public CraftItemEvent(final InventoryView what, final int rawSlot, final ClickType click) {
        super(what, rawSlot, click);
    }

    @Override
    public CraftingInventory getInventory() {
        return (CraftingInventory) super.getInventory();
    }
}
