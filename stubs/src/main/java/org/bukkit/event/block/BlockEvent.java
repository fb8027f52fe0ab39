// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * An event about one block.
 */
public abstract class BlockEvent extends Event {

    protected Block block;

    public BlockEvent(final Block block) {
        this.block = block;
    }

    /** The block involved in this event. */
    public final Block getBlock() {
        return block;
    }
}
