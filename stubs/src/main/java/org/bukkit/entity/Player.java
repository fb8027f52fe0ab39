// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {

    /** Sends the whole inventory to the client again. */
    void updateInventory();
}
