// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A block broken by a player drops its items. The items are already item entities; changing
 * their stacks changes what lands in the world.
 */
public class BlockDropItemEvent extends BlockEvent implements Cancellable {

    private final Player player;
    private final List<Item> items;
    private boolean cancelled;

    /**
     * The real constructor also takes the broken block's former BlockState; the stand-in has none.
     */
    public BlockDropItemEvent(final Block block, final Player player, final List<Item> items) {
        super(block);
        this.player = player;
        this.items = items;
    }

    /** The player who broke the block. */
    public Player getPlayer() {
        return player;
    }

    /** The dropped item entities. */
    public List<Item> getItems() {
        return items;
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
