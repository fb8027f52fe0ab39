// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockExpEvent;

/**
 * A player takes the output out of a furnace, smoker or blast furnace.
 */
public class FurnaceExtractEvent extends BlockExpEvent {

    private final Player player;
    private final Material itemType;
    private final int itemAmount;

    public FurnaceExtractEvent(final Player player, final Block block, final Material itemType,
                               final int itemAmount, final int exp) {
        super(block, exp);
        this.player = player;
        this.itemType = itemType;
        this.itemAmount = itemAmount;
    }

    /** The player taking the items. */
    public Player getPlayer() {
        return player;
    }

    /** The material of the items taken. */
    public Material getItemType() {
        return itemType;
    }

    /** How many items are taken. */
    public int getItemAmount() {
        return itemAmount;
    }
}
