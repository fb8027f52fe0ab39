// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.Map;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The cursor's stack is spread over several slots. The real constructor also takes the new cursor
 * and the mouse button.
 */
public class InventoryDragEvent extends InventoryInteractEvent {

    private final Map<Integer, ItemStack> addedItems;
    private final ItemStack oldCursor;

    /** @param slots the stacks the drag puts in each raw slot */
    public InventoryDragEvent(final InventoryView what, final ItemStack oldCursor, final Map<Integer, ItemStack> slots) {
        super(what);
        this.oldCursor = oldCursor;
        this.addedItems = slots;
    }

    /** The stacks placed, by raw slot. */
    public Map<Integer, ItemStack> getNewItems() {
        return Collections.unmodifiableMap(addedItems);
    }

    /** A copy of the cursor's stack before the drag. */
    public ItemStack getOldCursor() {
        return oldCursor.clone();
    }
}
