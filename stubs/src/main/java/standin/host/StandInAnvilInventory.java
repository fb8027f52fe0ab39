// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

/** Slot 0 first input, 1 second input, 2 result. */
public final class StandInAnvilInventory extends StandInInventory implements AnvilInventory {

    StandInAnvilInventory() {
        super(null, 3, Component.text("Repair & Name"));
    }

    @Override
    public ItemStack getFirstItem() {
        return getItem(0);
    }

    @Override
    public ItemStack getSecondItem() {
        return getItem(1);
    }

    @Override
    public ItemStack getResult() {
        return getItem(2);
    }

    @Override
    public void setResult(final ItemStack result) {
        setItem(2, result);
    }
}
