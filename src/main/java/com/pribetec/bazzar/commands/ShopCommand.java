package com.pribetec.bazzar.commands;

import com.pribetec.bazzar.api.BackendClient;
import com.pribetec.bazzar.shop.gui.CategoryGUI;
import com.pribetec.bazzar.shop.gui.CategoryItemsGUI;
import com.pribetec.bazzar.shop.model.Category;
import com.pribetec.bazzar.shop.model.ShopRepository;
import com.pribetec.bazzar.util.Messages;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /shop opens the shop home; /shop &lt;category&gt; opens that category's first page. Login is
 * checked before this runs, by AuthListener.
 */
public final class ShopCommand implements CommandExecutor {

    private final JavaPlugin plugin;
    private final BackendClient backend;
    private final ShopRepository repository;

    public ShopCommand(final JavaPlugin plugin, final BackendClient backend, final ShopRepository repository) {
        this.plugin = plugin;
        this.backend = backend;
        this.repository = repository;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.error("Only players can use the shop."));
            return true;
        }
        if (args.length == 0) {
            openHome(player);
            return true;
        }
        // The words are joined, so "/shop mob drops" finds "Mob Drops"; "/shop mob_drops" matches
        // the constant name.
        final String name = String.join(" ", args);
        final Category category = Category.fromNameLocale(name);
        if (category == null) {
            player.sendMessage(Messages.error("Unknown category: " + name));
            return true;
        }
        CategoryItemsGUI.open(player, plugin, repository, category, 0);
        return true;
    }

    /**
     * Same as ShopListener.openHome: the home shows the balance, which is read off the main
     * thread; the GUI or the error goes back to the main thread. A failed read opens nothing.
     */
    private void openHome(final Player player) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final double balance;
            try {
                balance = backend.getBalance(player.getUniqueId());
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(Messages.backendUnreachable(e.getMessage())));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> CategoryGUI.open(player, plugin, repository, balance));
        });
    }
}
