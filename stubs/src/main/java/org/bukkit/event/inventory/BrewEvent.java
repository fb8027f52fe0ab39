// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.ItemStack;

/**
 * A brewing stand finishes brewing; the results replace the bottles.
 */
public class BrewEvent extends BlockEvent implements Cancellable {

    private final BrewerInventory contents;
    private final List<ItemStack> results;
    private boolean cancelled;

    /**
     * The real constructor also takes the fuel level; the stand-in keeps what the plug-in reads.
     *
     * @param results the brewed potions, one per bottle slot
     */
    public BrewEvent(final Block brewer, final BrewerInventory contents, final List<ItemStack> results) {
        super(brewer);
        this.contents = contents;
        this.results = results;
    }

    /** The brewing stand's inventory, ingredient still in place. */
    public BrewerInventory getContents() {
        return contents;
    }

    /** The potions that the brewing produces; the stacks may be changed. */
    public List<ItemStack> getResults() {
        return results;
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
