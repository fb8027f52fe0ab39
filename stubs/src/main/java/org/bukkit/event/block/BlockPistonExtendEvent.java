// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * A piston extends and moves the blocks in {@link #getBlocks()} one step along
 * {@link #getDirection()}.
 */
public class BlockPistonExtendEvent extends BlockPistonEvent {

    private final List<Block> blocks;

    public BlockPistonExtendEvent(final Block piston, final List<Block> blocks, final BlockFace direction) {
        super(piston, direction);
        this.blocks = blocks;
    }

    /** The blocks that the piston moves, in their places before the move. */
    public List<Block> getBlocks() {
        return blocks;
    }
}
