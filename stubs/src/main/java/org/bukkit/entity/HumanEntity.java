// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {

    String getName();

    @Override
    PlayerInventory getInventory();

    /** The stack held on the cursor; an AIR stack when there is none. */
    ItemStack getItemOnCursor();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    /** The open view; with nothing open, the player's own (crafting) view. */
    InventoryView getOpenInventory();

    /** Closes the open view first, then opens the inventory. */
    InventoryView openInventory(Inventory inventory);

    /**
     * Opens an anvil; the returned view is an {@link org.bukkit.inventory.view.AnvilView}.
     *
     * @param location where the anvil stands, or null for none
     * @param force open even without an anvil block at the location
     */
    InventoryView openAnvil(Location location, boolean force);

    void closeInventory();
}
