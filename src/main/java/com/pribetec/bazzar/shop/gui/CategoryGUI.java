/*
 * Builds the shop's home screen: a 45-slot menu with gray border rows, one button per category and
 * a balance panel in the centre. Each open call makes a fresh instance, so item counts and the
 * balance are read once, when the menu opens. categoryAt maps a clicked slot back to the category
 * placed there.
 */
package com.pribetec.bazzar.shop.gui;

import com.pribetec.bazzar.shop.model.Category;
import com.pribetec.bazzar.shop.model.ShopRepository;
import com.pribetec.bazzar.shop.util.Format;
import com.pribetec.bazzar.util.Menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CategoryGUI extends AbstractShopGui {

    public static final int ROWS = 5;
    public static final int COLUMNS = 9;

    /**
     * Category buttons go into these slots in the order Category.values() returns them, so the
     * first category lands in slot 25.
     */
    private static final int[] CATEGORY_SLOTS = { 25, 19, 13, 23, 20, 21, 31, 24 };
    private static final int INFO_SLOT = 22;

    private static final Material BORDER = Material.GRAY_STAINED_GLASS_PANE;
    private static final Material TILE = Material.BLACK_STAINED_GLASS_PANE;

    /**
     * Filled only for category slots, so categoryAt returns null for border, info or empty slots.
     */
    private final Map<Integer, Category> slotCategories = new HashMap<>();

    private CategoryGUI(JavaPlugin plugin, ShopRepository repository, double balance) {
        // 45 slots (5 * 9). The border fill below assumes this size.
        super(plugin, repository, ROWS * COLUMNS, "\u2745 Shop Home");

        // Covers the top row (slots 0–8) and the bottom row (slots 36–44).
        for (int i = 0; i < COLUMNS; i++) {
            set(i, filler(BORDER));
            set(36 + i, filler(BORDER));
        }

        Category[] categories = Category.values();
        // Stops at whichever runs out first. With more than eight categories the extras get no
        // button; with fewer, the remaining slots stay empty.
        for (int i = 0; i < CATEGORY_SLOTS.length && i < categories.length; i++) {
            int slot = CATEGORY_SLOTS[i];
            Category category = categories[i];
            slotCategories.put(slot, category);

            List<Component> lore = new ArrayList<>();
            lore.add(Menu.deserialize("<gray>Items:</gray> <yellow>" + repository.count(category) + "</yellow>"));
            lore.add(Component.empty());
            lore.add(Menu.deserialize("<green>▸</green> <yellow>Click to browse</yellow>"));
            set(slot, button(category.getIcon(), Menu.title(category.getDisplayName()), lore));
        }

        List<Component> infoLore = new ArrayList<>();
        infoLore.add(Menu.deserialize("<gray>Balance:</gray> <green>$" + Format.price(balance) + "</green>"));
        set(INFO_SLOT, button(Material.EMERALD, Menu.title("Bazzar Shop"), infoLore));
    }

    public static void open(Player player, JavaPlugin plugin, ShopRepository repository, double balance) {
        CategoryGUI gui = new CategoryGUI(plugin, repository, balance);
        player.openInventory(gui.getInventory());
    }

    public Category categoryAt(int slot) {
        return slotCategories.get(slot);
    }
}
