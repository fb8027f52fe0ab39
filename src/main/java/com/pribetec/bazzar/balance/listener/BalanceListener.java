package com.pribetec.bazzar.balance.listener;

import com.pribetec.bazzar.api.BackendClient;
import com.pribetec.bazzar.util.Messages;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tells each joining player their balance. The backend answers GET /balance by the player's UUID,
 * so this works before they log in.
 */
public final class BalanceListener implements Listener {

    private final JavaPlugin plugin;
    private final BackendClient backend;

    public BalanceListener(JavaPlugin plugin, BackendClient backend) {
        this.plugin = plugin;
        this.backend = backend;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final double balance;
            try {
                balance = backend.getBalance(player.getUniqueId());
            } catch (Exception e) {
                // A join greeting is not worth an error in the player's chat; the log is enough.
                plugin.getLogger().warning("Could not read the balance of " + player.getName()
                        + ": " + e.getMessage());
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(Messages.balance(balance)));
        });
    }
}
