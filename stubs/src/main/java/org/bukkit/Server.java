// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** A command from a plug-in's plugin.yml, by name or alias; null when there is none. */
    PluginCommand getPluginCommand(String name);

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with the UUID, or null. */
    Player getPlayer(UUID id);

    /** Sends the message to every online player and the console; returns how many got it. */
    int broadcast(Component message);

    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
