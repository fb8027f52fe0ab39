// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.SmithingInventory;

/**
 * A player takes the result out of a smithing table; {@link #getCurrentItem()} is the result.
 */
public class SmithItemEvent extends InventoryClickEvent {

    /**
     * The real constructor also takes the slot type and action.
     *
     * @param view a view whose top inventory is a {@link SmithingInventory}
     */
    public SmithItemEvent(final InventoryView view, final int rawSlot, final ClickType click) {
        super(view, rawSlot, click);
    }

    @Override
    public SmithingInventory getInventory() {
        return (SmithingInventory) super.getInventory();
    }
}
