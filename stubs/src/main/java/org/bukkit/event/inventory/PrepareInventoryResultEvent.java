// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The server works out the result slot of a workstation; handlers may replace it. */
public class PrepareInventoryResultEvent extends InventoryEvent {

    private ItemStack result;

    public PrepareInventoryResultEvent(final InventoryView inventory, final ItemStack result) {
        super(inventory);
        this.result = result;
    }

    /** The result to show, or null for none. */
    public ItemStack getResult() {
        return result;
    }

    public void setResult(final ItemStack result) {
        this.result = result;
    }
}
