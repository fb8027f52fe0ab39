// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    private final Component joinMessage;

    public PlayerJoinEvent(final Player playerJoined, final Component joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    /** The line the server logs, or null for none. */
    public Component joinMessage() {
        return joinMessage;
    }
}
