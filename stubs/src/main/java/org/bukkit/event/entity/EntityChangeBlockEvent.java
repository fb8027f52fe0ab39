// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * An entity changes a block (an enderman takes it, sand falls, a wither breaks it, ...).
 */
public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {

    private final Block block;
    private final Material to;
    private boolean cancelled;

    /**
     * The real constructor takes the new BlockData; the stand-in takes its material.
     */
    public EntityChangeBlockEvent(final Entity what, final Block block, final Material to) {
        super(what);
        this.block = block;
        this.to = to;
    }

    /** The block that changes. */
    public Block getBlock() {
        return block;
    }

    /** The material the block becomes. */
    public Material getTo() {
        return to;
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
