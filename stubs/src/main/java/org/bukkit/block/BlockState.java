// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;

/** A snapshot of a block's state, here only as carried by an item. */
public interface BlockState {

    Material getType();
}
