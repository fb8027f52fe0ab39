// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host.inv;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import standin.host.StandInInventory;

/**
 * A brewing stand: slots 0 to 2 the bottles, 3 the ingredient, 4 the fuel.
 */
public class StandInBrewerInventory extends StandInInventory implements BrewerInventory {

    public StandInBrewerInventory(final InventoryHolder holder) {
        super(holder, 5, Component.text("Brewing Stand"));
    }

    @Override
    public ItemStack getIngredient() {
        return getItem(3);
    }
}
