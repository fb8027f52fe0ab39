// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A click on a raw slot of a view. The real constructor also takes the slot type and the
 * inventory action; the stand-in derives what the plug-in reads from the raw slot.
 */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final ClickType click;
    private final int rawSlot;
    private final int whichSlot;
    private final Inventory clickedInventory;

    public InventoryClickEvent(final InventoryView view, final int rawSlot, final ClickType click) {
        super(view);
        this.click = click;
        this.rawSlot = rawSlot;
        this.clickedInventory = view.getInventory(rawSlot);
        this.whichSlot = view.convertSlot(rawSlot);
    }

    /** The inventory that holds the clicked slot; null for a click outside the window. */
    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    /** The slot's number in the whole view. */
    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot's index within the clicked inventory. */
    public int getSlot() {
        return whichSlot;
    }

    public ClickType getClick() {
        return click;
    }

    /** The stack in the clicked slot (the stored stack itself), or null. */
    public ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(whichSlot);
    }

    /** The stack on the cursor; an AIR stack when there is none. */
    public ItemStack getCursor() {
        return getView().getCursor();
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }
}
