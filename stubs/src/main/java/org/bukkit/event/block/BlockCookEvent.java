// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * A block (furnace, campfire, ...) turns a source item into a result.
 */
public class BlockCookEvent extends BlockEvent implements Cancellable {

    private final ItemStack source;
    private final ItemStack result;
    private boolean cancelled;

    public BlockCookEvent(final Block block, final ItemStack source, final ItemStack result) {
        super(block);
        this.source = source;
        this.result = result;
    }

    /** The item being cooked. */
    public ItemStack getSource() {
        return source;
    }

    /** The item that the cooking produces. */
    public ItemStack getResult() {
        return result;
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
