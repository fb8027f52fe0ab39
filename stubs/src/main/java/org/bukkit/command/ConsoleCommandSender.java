// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
