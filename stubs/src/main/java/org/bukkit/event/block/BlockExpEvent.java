// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/**
 * A block event that may drop experience.
 */
public class BlockExpEvent extends BlockEvent {

    private final int exp;

    public BlockExpEvent(final Block block, final int exp) {
        super(block);
        this.exp = exp;
    }

    /** The experience to drop. */
    public int getExpToDrop() {
        return exp;
    }
}
