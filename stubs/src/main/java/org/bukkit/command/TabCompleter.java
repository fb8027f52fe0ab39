// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /** @return the completions of the last argument, or null for the default (player names) */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
