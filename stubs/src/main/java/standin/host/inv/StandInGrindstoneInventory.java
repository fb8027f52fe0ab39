// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host.inv;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import standin.host.StandInInventory;

/**
 * A grindstone: slot 0 the upper input, 1 the lower input, 2 the result.
 */
public class StandInGrindstoneInventory extends StandInInventory implements GrindstoneInventory {

    public StandInGrindstoneInventory(final InventoryHolder holder) {
        super(holder, 3, Component.text("Repair & Disenchant"));
    }

    @Override
    public ItemStack getUpperItem() {
        return getItem(0);
    }

    @Override
    public ItemStack getLowerItem() {
        return getItem(1);
    }
}
