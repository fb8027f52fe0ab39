// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers every {@link org.bukkit.event.EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the registered handlers for the event, by priority. */
    void callEvent(Event event);

    /** Calls onDisable, then drops the plug-in's listeners and tasks. */
    void disablePlugin(Plugin plugin);
}
