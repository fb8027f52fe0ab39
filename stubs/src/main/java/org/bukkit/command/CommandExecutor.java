// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.command;

public interface CommandExecutor {

    /** @return false to have the command's usage line sent to the sender */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
