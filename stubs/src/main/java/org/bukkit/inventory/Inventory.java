// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Slots of item stacks. getItem and the content arrays hand out the stored stacks themselves, so
 * changing them changes the inventory; setItem and addItem store copies.
 */
public interface Inventory {

    int getSize();

    /** The stack in the slot, or null when the slot is empty. */
    ItemStack getItem(int index);

    /** Puts a copy of the stack in the slot; null empties it. */
    void setItem(int index, ItemStack item);

    /**
     * Adds the stacks, first to similar stacks that have room, then to empty slots.
     *
     * @return what did not fit, keyed by the argument's index
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    /** The slots that hold items as opposed to armour or results; every slot for most inventories. */
    ItemStack[] getStorageContents();

    InventoryHolder getHolder();
}
