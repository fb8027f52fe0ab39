// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    boolean isCancelled();

    void cancel();
}
