// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    /** plugins/&lt;name&gt;/ under the server's folder. */
    File getDataFolder();

    FileConfiguration getConfig();

    void saveDefaultConfig();

    /** A file bundled with the plug-in, or null when there is none. */
    InputStream getResource(String filename);

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
