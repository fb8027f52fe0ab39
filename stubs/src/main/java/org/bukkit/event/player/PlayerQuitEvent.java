// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    private final Component quitMessage;

    /** The real constructor also takes the quit reason. */
    public PlayerQuitEvent(final Player who, final Component quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    /** The line the server logs, or null for none. */
    public Component quitMessage() {
        return quitMessage;
    }
}
