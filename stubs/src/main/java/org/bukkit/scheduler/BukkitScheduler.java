// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Sync tasks run on the main thread, one tick being 50 ms; async tasks run on a pool. A disabled
 * plug-in cannot schedule ({@link org.bukkit.plugin.IllegalPluginAccessException}).
 */
public interface BukkitScheduler {

    /** Runs on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
