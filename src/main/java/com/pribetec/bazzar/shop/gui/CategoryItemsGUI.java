/*
 * Shows one page of a category's items in a 54-slot menu. A top border row holds Home and Close,
 * three rows hold item buttons, and two bottom border rows hold Back, Previous, page info, Next
 * and a second Close. The page index and last valid page are fixed at construction, so moving to
 * another page means opening a new instance. itemAt maps a clicked slot back to its shop item.
 */
package com.pribetec.bazzar.shop.gui;

import com.pribetec.bazzar.shop.model.Category;
import com.pribetec.bazzar.shop.model.ShopItem;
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

public final class CategoryItemsGUI extends AbstractShopGui {

    public static final int ROWS = 6;
    public static final int COLUMNS = 9;
    public static final int ITEM_START = 9;
    /**
     * (6 - 3) * 9 = 27 item slots per page, slots 9 to 35.
     */
    public static final int PAGE_SIZE = (ROWS - 3) * COLUMNS;

    public static final int SLOT_HOME = 0;
    public static final int SLOT_CLOSE = 8;
    public static final int SLOT_BACK = 45;
    public static final int SLOT_PREV = 46;
    public static final int SLOT_NEXT = 50;
    private static final int SLOT_INFO = 48;
    public static final int SLOT_CLOSE2 = 53;

    private static final Material BORDER = Material.GRAY_STAINED_GLASS_PANE;
    private static final Material ITEM_BG = Material.BLACK_STAINED_GLASS_PANE;

    private final Category category;
    private final int page;
    private final int lastPage;
    private final Map<Integer, ShopItem> slotItems = new HashMap<>();

    private CategoryItemsGUI(JavaPlugin plugin, ShopRepository repository, Category category, int page) {
        super(plugin, repository, ROWS * COLUMNS, "◈ " + category.getDisplayName());
        this.category = category;
        this.page = page;
        // pageCount is a count, so the last zero-based index is one less: with 3 pages, lastPage
        // is 2.
        this.lastPage = repository.pageCount(category, PAGE_SIZE) - 1;

        // The border row goes down first because fillRow overwrites; Home and Close then replace
        // slots 0 and 8.
        fillRow(0, COLUMNS, BORDER);
        set(SLOT_HOME, button(Material.COMPASS, Menu.title("Home"),
                List.of(Menu.deserialize("<gray>Return to the shop home</gray>"))));
        set(SLOT_CLOSE, button(Material.BARRIER, Menu.title("Close"), new ArrayList<>()));

        List<ShopItem> items = repository.itemsForPage(category, page, PAGE_SIZE);
        // The min cap keeps items inside the 27 middle slots even if the repository returns a
        // longer list.
        for (int i = 0; i < Math.min(items.size(), PAGE_SIZE); i++) {
            ShopItem item = items.get(i);
            int slot = ITEM_START + i;
            // Slots are recorded alongside the buttons, so itemAt returns exactly the item shown.
            // Filler slots have no entry and yield null.
            slotItems.put(slot, item);

            List<Component> lore = new ArrayList<>();
            lore.add(Menu.deserialize("<green>Buy:</green> <gold>$" + Format.price(item.buy())
                    + "</gold> <dark_gray>│</dark_gray> <red>Sell:</red> <gold>$" + Format.price(item.sell())
                    + "</gold>"));
            lore.add(Component.empty());
            lore.add(Menu.deserialize("<yellow>▸</yellow> <gray>Click to open details</gray>"));
            set(slot, button(item.material(), Menu.title(item.displayName()), lore));
        }

        // Runs after the item loop, so only the slots left empty on a short final page get the
        // dark background.
        for (int i = ITEM_START; i < ITEM_START + PAGE_SIZE; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler(ITEM_BG));
            }
        }

        // Rows 4 and 5 (slots 36–53) are overwritten here, so the navigation buttons below must be
        // set afterwards.
        fillRow(ROWS - 2, COLUMNS, BORDER);
        fillRow(ROWS - 1, COLUMNS, BORDER);

        // On page 0 of 3 (lastPage 2), Previous shows as gray dye and Next as an arrow, and the
        // info reads Page 1 / 3.
        boolean hasPrev = page > 0;
        boolean hasNext = page < lastPage;
        set(SLOT_BACK, button(Material.OAK_DOOR, Menu.title("Back to Categories"), new ArrayList<>()));
        set(SLOT_PREV, button(hasPrev ? Material.ARROW : Material.GRAY_DYE,
                Menu.title(hasPrev ? "Previous" : "No previous page", hasPrev ? "#a78bfa" : "#6b7280", "#6366f1"),
                new ArrayList<>()));
        set(SLOT_NEXT, button(hasNext ? Material.ARROW : Material.GRAY_DYE,
                Menu.title(hasNext ? "Next" : "No next page", hasNext ? "#a78bfa" : "#6b7280", "#6366f1"),
                new ArrayList<>()));
        set(SLOT_INFO, button(Material.PAPER,
                Menu.title("Page " + (page + 1) + " / " + (lastPage + 1)),
                List.of(Menu.deserialize("<gray>Browsing</gray> <yellow>" + category.getDisplayName() + "</yellow>"))));
        set(SLOT_CLOSE2, button(Material.BARRIER, Menu.title("Close"), new ArrayList<>()));
    }

    public static void open(Player player, JavaPlugin plugin, ShopRepository repository,
                            Category category, int page) {
        CategoryItemsGUI gui = new CategoryItemsGUI(plugin, repository, category, page);
        player.openInventory(gui.getInventory());
    }

    public ShopItem itemAt(int slot) {
        return slotItems.get(slot);
    }

    public Category getCategory() {
        return category;
    }

    public int getPage() {
        return page;
    }

    public int getLastPage() {
        return lastPage;
    }
}
