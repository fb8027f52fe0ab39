package com.pribetec.bazzar.commands;

import com.pribetec.bazzar.auctionhouse.service.AuctionService;
import com.pribetec.bazzar.auctionhouse.service.AuctionService.View;
import com.pribetec.bazzar.util.Messages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /ah (aliases /auction, /auctionhouse): {@code /ah} browses, {@code /ah sell <price>} lists the
 * held stack, {@code /ah active}, {@code /ah bought} and {@code /ah history} open the player's own
 * views. Anything else gets the usage line.
 */
public final class AuctionHouseCommand implements CommandExecutor {

    private final AuctionService auctionService;

    public AuctionHouseCommand(final AuctionService auctionService) {
        this.auctionService = auctionService;
    }

    /** Always returns true: the usage is sent here, so Bukkit does not add its own. */
    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.error("Only players can use the auction house."));
            return true;
        }
        if (args.length == 0) {
            auctionService.open(player, View.BROWSE);
            return true;
        }
        final String sub = args[0];
        if (sub.equalsIgnoreCase("sell") && args.length == 2) {
            final double price;
            try {
                price = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                sendUsage(player, label);
                return true;
            }
            // parseDouble also accepts "NaN" and "Infinity"; only a finite price above 0 lists.
            if (!Double.isFinite(price) || price <= 0) {
                sendUsage(player, label);
                return true;
            }
            auctionService.sell(player, price);
        } else if (sub.equalsIgnoreCase("active") && args.length == 1) {
            auctionService.open(player, View.ACTIVE);
        } else if (sub.equalsIgnoreCase("bought") && args.length == 1) {
            auctionService.open(player, View.BOUGHT);
        } else if (sub.equalsIgnoreCase("history") && args.length == 1) {
            auctionService.open(player, View.HISTORY);
        } else {
            sendUsage(player, label);
        }
        return true;
    }

    /** The usage names the alias the player typed. */
    private static void sendUsage(final Player player, final String label) {
        player.sendMessage(Messages.error("Usage: /" + label + " [sell <price> | active | bought | history]"));
    }
}
