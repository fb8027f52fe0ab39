// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host.inv;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.StonecutterInventory;

import standin.host.StandInInventory;

/**
 * A stonecutter: slot 0 the input, 1 the result.
 */
public class StandInStonecutterInventory extends StandInInventory implements StonecutterInventory {

    public StandInStonecutterInventory(final InventoryHolder holder) {
        super(holder, 2, Component.text("Stonecutter"));
    }

    @Override
    public ItemStack getInputItem() {
        return getItem(0);
    }
}
