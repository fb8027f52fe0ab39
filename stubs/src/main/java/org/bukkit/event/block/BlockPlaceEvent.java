// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * A player places a block.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private final ItemStack itemInHand;
    private final Player player;
    private boolean cancelled;

    /**
     * The real constructor also takes the replaced state, the block placed against, whether the
     * player may build and the hand; the stand-in keeps what the plug-in reads.
     */
    public BlockPlaceEvent(final Block placedBlock, final ItemStack itemInHand, final Player thePlayer) {
        super(placedBlock);
        this.itemInHand = itemInHand;
        this.player = thePlayer;
    }

    /** The player who placed the block. */
    public Player getPlayer() {
        return player;
    }

    /** The block that was placed. */
    public Block getBlockPlaced() {
        return getBlock();
    }

    /** The item the block was placed from. */
    public ItemStack getItemInHand() {
        return itemInHand;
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
