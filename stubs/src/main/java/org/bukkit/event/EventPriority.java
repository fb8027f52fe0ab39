// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event;

/** Handlers run in this order, LOWEST first; MONITOR only observes the outcome. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
