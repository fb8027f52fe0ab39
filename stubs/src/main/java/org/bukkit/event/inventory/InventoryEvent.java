// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An event about an open view. */
public class InventoryEvent extends Event {

    protected InventoryView transaction;

    public InventoryEvent(final InventoryView transaction) {
        this.transaction = transaction;
    }

    /** The view's top inventory. */
    public Inventory getInventory() {
        return transaction.getTopInventory();
    }

    public InventoryView getView() {
        return transaction;
    }
}
