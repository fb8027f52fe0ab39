// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A player in creative mode puts down or picks up an item in their own inventory; the client
 * says what the cursor holds afterwards, which may be an item taken from the creative menu.
 */
public class InventoryCreativeEvent extends InventoryClickEvent {

    private final ItemStack item;

    /**
     * The real constructor takes the slot type and slot; the stand-in takes the raw slot.
     *
     * @param newItem the stack the cursor holds
     */
    public InventoryCreativeEvent(final InventoryView what, final int rawSlot, final ItemStack newItem) {
        super(what, rawSlot, ClickType.CREATIVE);
        this.item = newItem;
    }

    /** The stack the cursor holds, as the client sent it. */
    @Override
    public ItemStack getCursor() {
        return item;
    }
}
