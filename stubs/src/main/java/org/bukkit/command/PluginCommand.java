// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command a plug-in declares in its plugin.yml. */
public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Real Paper keeps this constructor protected; the stand-in host builds commands from outside. */
    public PluginCommand(final String name, final Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    /**
     * Runs the executor; when it returns false, sends the usage line.
     *
     * @throws CommandException when the plug-in is disabled or the executor throws
     */
    @Override
    public boolean execute(final CommandSender sender, final String commandLabel, final String[] args) {
        final String plugin = owningPlugin.getDescription().getFullName();
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + plugin
                    + " - plugin is disabled.");
        }
        final boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + plugin, ex);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        final List<String> completions = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(final TabCompleter completer) {
        this.completer = completer;
    }
}
