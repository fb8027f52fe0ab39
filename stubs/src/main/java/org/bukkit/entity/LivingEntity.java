// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.entity;

/** Living entities; the stand-in needs the type only for the hierarchy (players, pick-ups). */
public interface LivingEntity extends Entity {
}
