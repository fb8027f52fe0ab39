// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Creates a plug-in's main class and switches it on and off; the host's door into JavaPlugin. */
public final class JavaPluginLoader {

    private final Server server;

    public JavaPluginLoader(final Server server) {
        this.server = server;
    }

    /** Creates the main class named in the description; it is not enabled yet. */
    public JavaPlugin loadPlugin(final PluginDescriptionFile description, final File dataFolder,
            final ClassLoader classLoader, final Logger logger) throws ReflectiveOperationException {
        final JavaPlugin plugin = Class.forName(description.getMain(), true, classLoader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder, classLoader, logger);
        return plugin;
    }

    /** Marks the plug-in enabled and calls onEnable. */
    public void enablePlugin(final JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    /** Marks the plug-in disabled and calls onDisable. */
    public void disablePlugin(final JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
