// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The server works out the result of a grindstone; handlers may change it.
 */
public class PrepareGrindstoneEvent extends PrepareInventoryResultEvent {

    /**
     * @param inventory a view whose top inventory is a {@link GrindstoneInventory}
     */
    public PrepareGrindstoneEvent(final InventoryView inventory, final ItemStack result) {
        super(inventory, result);
    }

    @Override
    public GrindstoneInventory getInventory() {
        return (GrindstoneInventory) super.getInventory();
    }
}
