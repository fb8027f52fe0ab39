// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.block;

/** A shulker box's state; its inventory has 27 slots. */
public interface ShulkerBox extends Container {
}
