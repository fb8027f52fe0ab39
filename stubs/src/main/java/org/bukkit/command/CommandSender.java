// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.ServerOperator;

/**
 * Someone who can run commands and receive messages. {@code sendMessage(Component)} comes from
 * Adventure's Audience.
 */
public interface CommandSender extends Audience, ServerOperator {

    String getName();

    /** Sends a plain text line. */
    void sendMessage(String message);
}
