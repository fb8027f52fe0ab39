/*
 * Base for the shop's chest menus. The constructor builds a Bukkit inventory whose holder is the
 * GUI object itself, and subclasses lay out their slots with the protected helpers. fill only
 * touches empty slots, while fillRow overwrites whatever is there, so any button inside a fillRow
 * range must be set after that call.
 */
package com.pribetec.bazzar.shop.gui;

import com.pribetec.bazzar.shop.model.ShopRepository;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class AbstractShopGui implements InventoryHolder {

    protected final JavaPlugin plugin;
    protected final ShopRepository repository;
    protected final Inventory inventory;

    protected AbstractShopGui(JavaPlugin plugin, ShopRepository repository, int size, String title) {
        this.plugin = plugin;
        this.repository = repository;
        // Passing this as the holder lets code that only has the Inventory reach this GUI through
        // getHolder().
        this.inventory = Bukkit.createInventory(this, size, Component.text(title));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    protected void set(int slot, ItemStack item) {
        inventory.setItem(slot, item);
    }

    /**
     * Covers slots from up to but not including to. Bukkit reports an empty slot as null, so items
     * already placed are kept.
     */
    protected void fill(int from, int to, Material material) {
        for (int i = from; i < to; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler(material));
            }
        }
    }

    protected void fillRow(int row, int columns, Material material) {
        // Rows are zero-based: row 4 with 9 columns covers slots 36 to 44.
        int from = row * columns;
        for (int i = from; i < from + columns; i++) {
            inventory.setItem(i, filler(material));
        }
    }

    protected static ItemStack filler(Material material) {
        ItemStack item = new ItemStack(material);
        // A single-space name keeps the material's default name from showing on the pane.
        item.editMeta(meta -> meta.displayName(Component.text(" ")));
        return item;
    }

    protected static ItemStack button(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            meta.displayName(name);
            meta.lore(lore);
        });
        return item;
    }
}
