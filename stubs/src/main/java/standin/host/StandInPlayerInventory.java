// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 36 storage slots (0..8 the hotbar); the held item is slot 0. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    StandInPlayerInventory(final HumanEntity owner) {
        super(owner, 36, Component.text("Inventory"));
    }

    @Override
    public ItemStack getItemInMainHand() {
        final ItemStack held = getItem(0);
        return held == null ? new ItemStack(Material.AIR, 0) : held;
    }

    @Override
    public void setItemInMainHand(final ItemStack item) {
        setItem(0, item);
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }
}
