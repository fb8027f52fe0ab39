// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** Meta of an item that carries a block's state, such as a shulker box and its contents. */
public interface BlockStateMeta extends ItemMeta {

    /** A copy of the carried state; changes need setBlockState and setItemMeta to stick. */
    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}
