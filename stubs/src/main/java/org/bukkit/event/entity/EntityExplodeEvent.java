// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * An entity explodes (creeper, TNT, ...). Blocks taken out of {@link #blockList()} are left to
 * the handler that took them.
 */
public class EntityExplodeEvent extends EntityEvent implements Cancellable {

    private final List<Block> blocks;
    private boolean cancelled;

    /**
     * The real constructor also takes the location and the yield; the stand-in keeps the blocks.
     *
     * @param blocks the blocks to destroy; copied into a list that handlers may change
     */
    public EntityExplodeEvent(final Entity what, final List<Block> blocks) {
        super(what);
        this.blocks = new ArrayList<>(blocks);
    }

    /** The blocks the explosion destroys; mutable. */
    public List<Block> blockList() {
        return blocks;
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
