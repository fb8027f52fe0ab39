// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

/**
 * The anvil's inputs or rename text changed. Real Paper's getView returns AnvilView; the stand-in
 * keeps the inherited InventoryView so that {@code getView() instanceof AnvilView av} compiles on Java 17.
 */
public class PrepareAnvilEvent extends PrepareInventoryResultEvent {

    public PrepareAnvilEvent(final AnvilView inventory, final ItemStack result) {
        super(inventory, result);
    }

    @Override
    public AnvilInventory getInventory() {
        return (AnvilInventory) super.getInventory();
    }
}
