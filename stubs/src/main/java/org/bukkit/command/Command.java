// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {

    private final String name;
    private String usageMessage;
    private List<String> aliases;

    protected Command(final String name) {
        this.name = name;
        this.usageMessage = "/" + name;
        this.aliases = new ArrayList<>();
    }

    /** Runs the command as typed with the label (name or alias, lower-cased). */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** By default the names of online players that start with the last argument. */
    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        final String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        final List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
        }
        return names;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(final String usage) {
        this.usageMessage = usage;
        return this;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(final List<String> aliases) {
        this.aliases = aliases;
        return this;
    }
}
