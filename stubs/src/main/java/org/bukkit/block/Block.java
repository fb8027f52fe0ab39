// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * One block position in a world and what stands there.
 */
public interface Block {

    int getX();

    int getY();

    int getZ();

    World getWorld();

    /** The block's position as a location (its lower corner). */
    Location getLocation();

    /** The block one step away in the given direction. */
    Block getRelative(BlockFace face);

    Material getType();

    /**
     * Changes the block's material.
     *
     * @param applyPhysics whether neighbours are updated (the stand-in has no physics)
     */
    void setType(Material type, boolean applyPhysics);

    /** The items the block would drop if broken without a tool. */
    Collection<ItemStack> getDrops();
}
