// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host.inv;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.SmithingInventory;

import standin.host.StandInInventory;

/**
 * A smithing table: slot 0 the template, 1 the item to upgrade, 2 the addition, 3 the result.
 * As on Paper, the storage contents are every slot, the result included.
 */
public class StandInSmithingInventory extends StandInInventory implements SmithingInventory {

    public StandInSmithingInventory(final InventoryHolder holder) {
        super(holder, 4, Component.text("Upgrade Gear"));
    }
}
