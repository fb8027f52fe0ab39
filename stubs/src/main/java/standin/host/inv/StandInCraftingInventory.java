// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host.inv;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import standin.host.StandInInventory;

/**
 * A crafting table's grid: slot 0 the result, slots 1 to 9 the matrix.
 */
public class StandInCraftingInventory extends StandInInventory implements CraftingInventory {

    public StandInCraftingInventory(final InventoryHolder holder) {
        super(holder, 10, Component.text("Crafting"));
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public ItemStack[] getMatrix() {
        final ItemStack[] matrix = new ItemStack[getSize() - 1];
        for (int i = 0; i < matrix.length; i++) matrix[i] = getItem(i + 1);
        return matrix;
    }

    @Override
    public void setResult(final ItemStack newResult) {
        setItem(0, newResult);
    }
}
