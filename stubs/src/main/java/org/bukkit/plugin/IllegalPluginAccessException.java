// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in tries to register listeners or schedule tasks. */
public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(final String msg) {
        super(msg);
    }
}
