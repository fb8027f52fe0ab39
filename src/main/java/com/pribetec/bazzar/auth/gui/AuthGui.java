package com.pribetec.bazzar.auth.gui;

import com.pribetec.bazzar.auth.AuthService;
import com.pribetec.bazzar.util.Menu;
import com.pribetec.bazzar.util.Messages;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The login screen: a small chest with a Login button, a Register button and the support website.
 * It is its own holder, which is how AuthListener recognises its clicks. The password itself is
 * typed into an anvil (or chat); AuthListener hands it to the pending callback set here.
 */
public final class AuthGui implements InventoryHolder {

    private static final int SIZE = 27;
    private static final int LOGIN_SLOT = 11;
    private static final int WEBSITE_SLOT = 13;
    private static final int REGISTER_SLOT = 15;

    private final Inventory inventory;

    private AuthGui(AuthService auth) {
        this.inventory = Bukkit.createInventory(this, SIZE, Messages.authGuiTitle());
        inventory.setItem(LOGIN_SLOT, button(Material.GREEN_CONCRETE, Menu.title("Login", "#4ade80", "#22c55e"),
                List.of(Menu.deserialize("<gray>Log in with your password</gray>"))));
        inventory.setItem(REGISTER_SLOT, button(Material.EMERALD, Menu.title("Register", "#6ee7ff", "#a78bfa"),
                List.of(Menu.deserialize("<gray>Create an account with a password</gray>"))));
        // The link is plain text here: lore cannot be clicked. The chat message from requireAuth
        // carries the clickable one.
        inventory.setItem(WEBSITE_SLOT, button(Material.COMPASS, Menu.title("Forgot your password?"),
                List.of(Menu.deserialize("<gray>Contact support on our website:</gray>"),
                        Component.text(auth.websiteLink() == null ? "" : auth.websiteLink()))));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public static void open(Player player, JavaPlugin plugin, AuthService auth) {
        player.openInventory(new AuthGui(auth).getInventory());
    }

    /**
     * Routes a click on the top inventory. Only the Login and Register buttons act; every other
     * slot, the website item included, does nothing.
     */
    public static void handleClick(Player player, int slot, JavaPlugin plugin, AuthService auth) {
        if (slot == LOGIN_SLOT) {
            promptPassword(player, plugin, auth, false);
        } else if (slot == REGISTER_SLOT) {
            promptPassword(player, plugin, auth, true);
        }
    }

    /**
     * Queues the login or register callback for the next password the player enters and opens
     * the anvil to type it into. A failure reason comes back as an error line; success messages
     * are sent by AuthService itself.
     */
    public static void promptPassword(Player player, JavaPlugin plugin, AuthService auth, boolean register) {
        auth.setPendingInput(player.getUniqueId(), password -> {
            if (register) {
                auth.registerAsync(player, password, result -> report(player, result));
            } else {
                auth.loginAsync(player, password, result -> report(player, result));
            }
        });
        // Opening a window from inside a click handler is unsafe in Bukkit, so the anvil opens on
        // the next tick.
        plugin.getServer().getScheduler().runTask(plugin, () -> openPasswordInput(player));
        player.sendMessage(Messages.info("Type your password into the anvil and click the result,"
                + " or type it in chat."));
    }

    private static void report(Player player, String result) {
        if (result != null) player.sendMessage(Messages.error(result));
    }

    /**
     * An anvil with a PAPER named "Enter password" in the first slot; its rename field holds the
     * typed text. Location null means at the player, and force opens it without an anvil block.
     */
    private static void openPasswordInput(Player player) {
        InventoryView view = player.openAnvil(null, true);
        ItemStack paper = new ItemStack(Material.PAPER);
        paper.editMeta(meta -> meta.displayName(Component.text("Enter password")));
        view.setItem(0, paper);
    }

    private static ItemStack button(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            meta.displayName(name);
            meta.lore(lore);
        });
        return item;
    }
}
