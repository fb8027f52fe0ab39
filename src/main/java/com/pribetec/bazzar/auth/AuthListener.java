/*
 * Connects player events to AuthService. On join it records the player and may broadcast an
 * outdated-version warning. Before a command runs, it blocks the listed shop, auction and balance
 * commands for unauthenticated players and starts the login prompt. On quit it drops the session.
 * It also routes clicks in the auth menu and reads a password from an anvil's rename field, or
 * from chat as a fallback. The password goes to the one-shot callback held in AuthService, and
 * whether a callback is pending decides which anvil and chat events are intercepted.
 */
package com.pribetec.bazzar.auth;

import com.pribetec.bazzar.Bazzar;
import com.pribetec.bazzar.auth.gui.AuthGui;
import com.pribetec.bazzar.util.Messages;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuthListener implements Listener {

    private final JavaPlugin plugin;
    private final AuthService auth;
    /**
     * Compared against the lowercased first token of a command, so each command is listed both
     * bare and with the "bazzar:" prefix; any other spelling passes through ungated.
     */
    private final Set<String> protectedCommands;

    public AuthListener(JavaPlugin plugin, AuthService auth) {
        this.plugin = plugin;
        this.auth = auth;
        this.protectedCommands = Set.of(
                "/shop", "/ah", "/auction", "/auctionhouse", "/balance",
                "/bazzar:shop", "/bazzar:ah", "/bazzar:auction", "/bazzar:auctionhouse", "/bazzar:balance"
        );
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        auth.recordPlayer(e.getPlayer());

        // The pattern match applies the outdated check only when the plugin is a Bazzar instance.
        if (plugin instanceof Bazzar bazzar && bazzar.isOutdated()) {
            plugin.getServer().broadcast(Component.text(
                    "VERSION IS OUTDATED AND WILL BE DISABLE AFTER 7D, PLEASE UPDATE PLUGIN",
                    NamedTextColor.RED));
        }
    }

    /**
     * LOWEST priority lets the cancellation happen before listeners at higher priorities see the
     * command.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreprocess(PlayerCommandPreprocessEvent e) {
        String raw = e.getMessage().toLowerCase();
        // For example, "/AH sell 5" becomes "/ah sell 5", splits to "/ah", and is gated because
        // "/ah" is in the set.
        String first = raw.split("\\s+")[0];
        // /bazzar and its subcommands (including login/register/logout) are never gated here
        if (first.equals("/bazzar")) return;
        if (!protectedCommands.contains(first)) return;
        if (!auth.isEnabled()) return; // gating disabled
        if (auth.isAuthenticated(e.getPlayer())) return;
        // The command is cancelled first; requireAuth then re-checks the session, sends the login
        // message and schedules the GUI if it is enabled.
        e.setCancelled(true);
        auth.requireAuth(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Clears the local timer at once and revokes the remote session off the main thread.
        auth.logoutRemoteAsync(e.getPlayer().getUniqueId());
    }

    // ========== GUI click routing ==========

    @EventHandler
    public void onAuthGuiClick(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof AuthGui)) return;
        // Every click is cancelled while the auth menu is on top, including clicks in the player's
        // own inventory, so no items can move. Only clicks in the top inventory are passed to
        // handleClick.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (e.getClickedInventory() == null) return;
        if (e.getClickedInventory().getHolder() != e.getView().getTopInventory().getHolder()) return;
        AuthGui.handleClick(p, e.getSlot(), plugin, auth);
    }

    // ========== AnvilGui password input ==========
    //
    // While a player has a pending input, the password is typed into the anvil's
    // rename field. PrepareAnvilEvent shows a "Confirm" paper in the output slot
    // once text is present; clicking the output slot wipes the anvil, closes it
    // and hands the typed text to the pending callback.

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        if (!(e.getView() instanceof AnvilView av)) return;
        if (!(e.getView().getPlayer() instanceof Player p)) return;
        if (!auth.hasPendingInput(p.getUniqueId())) return;
        String text = av.getRenameText();
        // Clearing the output when the field is empty leaves nothing in slot 2 to click.
        if (text == null || text.isBlank()) {
            e.setResult(null);
            return;
        }
        ItemStack result = new ItemStack(Material.PAPER);
        // Masks the typed text, capped at 16 characters; a 20-character password shows as 16
        // asterisks.
        result.editMeta(m -> m.displayName(Component.text("§aConfirm: " + "*".repeat(Math.min(text.length(), 16)))));
        e.setResult(result);
    }

    @EventHandler
    public void onAnvilClick(InventoryClickEvent e) {
        if (!(e.getView() instanceof AnvilView av)) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!auth.hasPendingInput(p.getUniqueId())) return;

        // While input is pending, clicks in the player's own inventory are blocked.
        if (!(e.getClickedInventory() instanceof AnvilInventory)) {
            e.setCancelled(true);
            return;
        }

        // Slot 2 is the anvil's result slot. Clicks on either input slot are cancelled and do
        // nothing.
        if (e.getSlot() != 2) {
            e.setCancelled(true);
            return;
        }

        e.setCancelled(true);
        String password = av.getRenameText();
        if (password == null) password = "";
        password = password.trim();
        // Rejects the prompt's wording, matched without regard to case, so submitting the
        // untouched placeholder is not treated as a password.
        if (password.isEmpty()
                || password.equalsIgnoreCase("enter password")
                || password.equalsIgnoreCase("password")) {
            p.sendMessage(Messages.error("Type a password in the anvil's rename field, then click the result."));
            return;
        }

        // Wipe slots so the player never gets the items back.
        av.setItem(0, null);
        av.setItem(1, null);
        av.setItem(2, null);

        // Removing the callback makes it one-shot. Because the slots are already empty and nothing
        // is pending, the close that follows is ignored by onClose.
        Consumer<String> cb = auth.consumePendingInput(p.getUniqueId());
        if (cb != null) {
            p.closeInventory();
            cb.accept(password);
        }
    }

    // ========== Chat fallback ==========

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent e) {
        Player p = e.getPlayer();
        // This event fires off the main thread, which is why AuthService keeps pending input in a
        // ConcurrentHashMap.
        if (!auth.hasPendingInput(p.getUniqueId())) return;
        e.setCancelled(true);
        String plain = PlainTextComponentSerializer.plainText().serialize(e.message()).trim();
        Consumer<String> cb = auth.consumePendingInput(p.getUniqueId());
        // The callback is scheduled onto the main thread because it may touch players or
        // inventories.
        if (cb != null) plugin.getServer().getScheduler().runTask(plugin, () -> cb.accept(plain));
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getView() instanceof AnvilView)) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!auth.hasPendingInput(p.getUniqueId())) return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getView() instanceof AnvilView av)) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        // Only the password anvil is wiped: while input is pending, or once chat took the input
        // while its "Enter password" paper is still in place. Any other anvil gives its items back.
        ItemStack first = av.getItem(0);
        // Detects the password prompt by a paper named exactly "Enter password" in slot 0,
        // compared as plain text with formatting stripped.
        boolean prompt = first != null && first.getType() == Material.PAPER && first.getItemMeta().displayName() != null
                && PlainTextComponentSerializer.plainText().serialize(first.getItemMeta().displayName()).equals("Enter password");
        if (!prompt && !auth.hasPendingInput(p.getUniqueId())) return;
        // Best-effort: wipe slots on close.
        try {
            if (av.getItem(0) != null) av.setItem(0, null);
            if (av.getItem(1) != null) av.setItem(1, null);
            if (av.getItem(2) != null) av.setItem(2, null);
        } catch (Throwable ignored) {}
    }
}
