// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The server works out the result of a smithing table; handlers may change it.
 */
public class PrepareSmithingEvent extends PrepareInventoryResultEvent {

    /**
     * @param inventory a view whose top inventory is a {@link SmithingInventory}
     */
    public PrepareSmithingEvent(final InventoryView inventory, final ItemStack result) {
        super(inventory, result);
    }

    @Override
    public SmithingInventory getInventory() {
        return (SmithingInventory) super.getInventory();
    }
}
