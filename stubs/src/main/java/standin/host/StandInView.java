// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A window a player has open: raw slots 0..top size-1 are the top inventory, the following ones
 * the bottom (the player's own storage, slot = raw - top size).
 */
public class StandInView implements InventoryView {

    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final Component title;

    public StandInView(final HumanEntity player, final Inventory top, final Inventory bottom, final Component title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public Component title() {
        return title;
    }

    @Override
    public ItemStack getItem(final int rawSlot) {
        final Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(final int rawSlot, final ItemStack item) {
        final Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public Inventory getInventory(final int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + bottom.getSize()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(final int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    @Override
    public void close() {
        player.closeInventory();
    }
}
