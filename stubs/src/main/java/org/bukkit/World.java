// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    UUID getUID();

    /** Drops a copy of the stack as an item entity at the location. */
    Item dropItemNaturally(Location location, ItemStack item);
}
