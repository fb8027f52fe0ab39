// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/**
 * The server works out the result of a crafting grid; handlers may replace the result with
 * {@link CraftingInventory#setResult}.
 */
public class PrepareItemCraftEvent extends InventoryEvent {

    private final CraftingInventory matrix;

    /**
     * The real constructor also says whether the craft is a repair.
     *
     * @param what the crafting grid, the top inventory of the view
     */
    public PrepareItemCraftEvent(final CraftingInventory what, final InventoryView view) {
        super(view);
        this.matrix = what;
    }

    @Override
    public CraftingInventory getInventory() {
        return matrix;
    }
}
