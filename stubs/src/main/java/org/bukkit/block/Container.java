// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** A block state with an inventory. */
public interface Container extends BlockState, InventoryHolder {
}
