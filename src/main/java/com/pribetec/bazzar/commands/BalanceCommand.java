/*
 * Answers /balance for a player. The sender check runs on the main thread, and the backend read
 * runs in an async task. Either the balance or the backend error is then sent from a task
 * scheduled back on the main thread. A console sender only gets an error, and no task is
 * scheduled.
 */
package com.pribetec.bazzar.commands;

import com.pribetec.bazzar.api.BackendClient;
import com.pribetec.bazzar.util.Messages;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /balance: the player's balance, read from the backend off the main thread.
 */
public final class BalanceCommand implements CommandExecutor {

    private final JavaPlugin plugin;
    private final BackendClient backend;

    public BalanceCommand(JavaPlugin plugin, BackendClient backend) {
        this.plugin = plugin;
        this.backend = backend;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A balance belongs to a player's UUID, so the console has none to show.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.error("Only players have a balance."));
            return true;
        }
        // The backend read runs asynchronously, so the main thread does not wait on it. The lambda
        // captures the player for the later messages.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // It is assigned only inside the try, which lets the final local be captured by the
            // success lambda below.
            final double balance;
            try {
                balance = backend.getBalance(player.getUniqueId());
            } catch (Exception e) {
                // Messages go out through runTask, so they are sent on the main thread. A failed
                // read sends only the error and returns before the balance message.
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(Messages.backendUnreachable(e.getMessage())));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(Messages.balance(balance)));
        });
        // True in every branch, so Bukkit never prints the command's usage text.
        return true;
    }
}
