// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** The host sets the current server; unlike real Bukkit a new server may replace it. */
    public static void setServer(final Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Inventory createInventory(final InventoryHolder owner, final int size, final Component title) {
        return server.createInventory(owner, size, title);
    }
}
