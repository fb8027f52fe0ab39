// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/**
 * A block fades, melts or disappears by itself (ice, snow, coral, fire, ...).
 */
public class BlockFadeEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    /**
     * The real constructor also takes the BlockState the block fades into; the stand-in has none.
     */
    public BlockFadeEvent(final Block block) {
        super(block);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }
}
