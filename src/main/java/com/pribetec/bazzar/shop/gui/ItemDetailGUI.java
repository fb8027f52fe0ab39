/*
 * Builds the trade screen for one shop item. Sell buttons run down the left column and buy buttons
 * down the right, quantity steppers surround the item icon in the middle, and a bottom row offers
 * buying whole stacks. The chosen quantity, category and page are final, so a different quantity
 * needs a new instance via open; the getters hand that state back along with the item. Buttons are
 * placed first, then empty slots are filled by column colour, and the stack row is written last
 * over that filler.
 */
package com.pribetec.bazzar.shop.gui;

import com.pribetec.bazzar.shop.model.Category;
import com.pribetec.bazzar.shop.model.ShopItem;
import com.pribetec.bazzar.shop.model.ShopRepository;
import com.pribetec.bazzar.shop.util.Format;
import com.pribetec.bazzar.util.Menu;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ItemDetailGUI extends AbstractShopGui {

    public static final int ROWS = 6;
    public static final int COLUMNS = 9;
    public static final int MAX_QUANTITY = 64;

    public static final int SLOT_HOME = 0;
    public static final int SLOT_BACK = 8;
    private static final int SLOT_TITLE = 4;

    /**
     * Column 0 of rows 1 to 4, which the filler loop colours red.
     */
    public static final int SELL_1 = 9;
    public static final int SELL_10 = 18;
    public static final int SELL_64 = 27;
    public static final int SELL_ALL = 36;

    /**
     * Column 8 of rows 1 to 4, mirroring the sell buttons; the filler loop colours this column
     * green.
     */
    public static final int BUY_1 = 17;
    public static final int BUY_10 = 26;
    public static final int BUY_64 = 35;
    public static final int BUY_SELECTED = 44;

    /**
     * The steppers sit around ICON_SLOT (22): ±1 directly left and right of it, ±10 diagonally
     * above.
     */
    public static final int QTY_MINUS_10 = 12;
    public static final int QTY_MINUS_1 = 21;
    public static final int QTY_PLUS_1 = 23;
    public static final int QTY_PLUS_10 = 14;
    public static final int ICON_SLOT = 22;

    /**
     * The price panel sits directly above the icon and the quantity panel directly below it, 9
     * slots each way.
     */
    private static final int INFO_TOP = 13;
    private static final int INFO_BOTTOM = 31;

    /**
     * Slots 47 to 51 in the bottom row, one for each stack count from 1 to 5.
     */
    public static final int BUY_STACK_START = 47;
    public static final int BUY_STACK_COUNT = 5;

    private static final Material RED_WOOL = Material.RED_WOOL;
    private static final Material GREEN_WOOL = Material.GREEN_WOOL;
    private static final Material RED_CONCRETE = Material.RED_CONCRETE;
    private static final Material GREEN_CONCRETE = Material.GREEN_CONCRETE;

    private final ShopItem item;
    private final Category category;
    private final int page;
    private final int quantity;

    private ItemDetailGUI(JavaPlugin plugin, ShopRepository repository, ShopItem item,
                          Category category, int page, int quantity) {
        super(plugin, repository, ROWS * COLUMNS, "Detail — " + item.displayName());
        this.item = item;
        this.category = category;
        this.page = page;
        // Every cost shown below is computed from this quantity at construction. With quantity 5
        // and a buy price of 2.0, both Buy Selected and the quantity panel show Format.price of
        // 10.0.
        this.quantity = quantity;

        set(SLOT_HOME, button(Material.COMPASS, Menu.title("Home"),
                List.of(Menu.deserialize("<gray>Return to the shop home</gray>"))));
        set(SLOT_BACK, button(Material.OAK_DOOR, Menu.title("Back to Category"), new ArrayList<>()));
        set(SLOT_TITLE, button(item.material(), Menu.title(item.displayName()), new ArrayList<>()));

        set(SELL_1, button(RED_WOOL, Menu.title("Sell 1", "#f87171", "#ef4444"),
                List.of(Menu.deserialize("<gray>Click to sell one</gray>"))));
        set(SELL_10, button(RED_WOOL, Menu.title("Sell 10", "#f87171", "#ef4444"),
                List.of(Menu.deserialize("<gray>Click to sell ten</gray>"))));
        set(SELL_64, button(RED_WOOL, Menu.title("Sell 64", "#f87171", "#ef4444"),
                List.of(Menu.deserialize("<gray>Click to sell a full stack</gray>"))));
        set(SELL_ALL, button(RED_CONCRETE, Menu.title("Sell All", "#fca5a5", "#dc2626"),
                List.of(Menu.deserialize("<gray>Sell every</gray> <yellow>" + item.displayName()
                        + "</yellow> <gray>you own</gray>"))));

        set(BUY_1, button(GREEN_WOOL, Menu.title("Buy 1", "#4ade80", "#22c55e"),
                List.of(Menu.deserialize("<gray>Click to buy one</gray>"))));
        set(BUY_10, button(GREEN_WOOL, Menu.title("Buy 10", "#4ade80", "#22c55e"),
                List.of(Menu.deserialize("<gray>Click to buy ten</gray>"))));
        set(BUY_64, button(GREEN_WOOL, Menu.title("Buy 64", "#4ade80", "#22c55e"),
                List.of(Menu.deserialize("<gray>Click to buy a full stack</gray>"))));
        set(BUY_SELECTED, button(GREEN_CONCRETE, Menu.title("Buy Selected", "#86efac", "#16a34a"),
                List.of(Menu.deserialize("<gray>Buy</gray> <yellow>" + quantity + "</yellow> <gray>for</gray> <gold>$"
                        + Format.price(item.buy() * quantity) + "</gold>"))));

        set(QTY_MINUS_10, button(RED_WOOL, Menu.title("-10", "#f87171", "#ef4444"),
                List.of(Menu.deserialize("<gray>Decrease by 10</gray>"))));
        set(QTY_MINUS_1, button(RED_WOOL, Menu.title("-1", "#f87171", "#ef4444"),
                List.of(Menu.deserialize("<gray>Decrease by 1</gray>"))));
        set(QTY_PLUS_1, button(GREEN_WOOL, Menu.title("+1", "#4ade80", "#22c55e"),
                List.of(Menu.deserialize("<gray>Increase by 1</gray>"))));
        set(QTY_PLUS_10, button(GREEN_WOOL, Menu.title("+10", "#4ade80", "#22c55e"),
                List.of(Menu.deserialize("<gray>Increase by 10</gray>"))));

        // The centre icon is a plain stack of the item with only a display name, unlike the
        // button-built slots, which also set lore.
        ItemStack icon = new ItemStack(item.material());
        icon.editMeta(meta -> meta.displayName(Menu.title(item.displayName())));
        set(ICON_SLOT, icon);

        set(INFO_TOP, button(Material.PAPER, Menu.title(item.displayName()),
                List.of(Menu.deserialize("<green>Buy:</green> <gold>$" + Format.price(item.buy()) + "</gold>"),
                        Menu.deserialize("<red>Sell:</red> <gold>$" + Format.price(item.sell()) + "</gold>"))));
        set(INFO_BOTTOM, button(Material.PAPER, Menu.title("Selected quantity: " + quantity),
                List.of(Menu.deserialize("<gray>Total buy cost:</gray> <gold>$"
                                + Format.price(item.buy() * quantity) + "</gold>"),
                        Menu.deserialize("<dark_gray>•</dark_gray> <gray>Middle-click the icon to sell all</gray>"))));

        // Fill every empty slot: red in the sell column, green in the buy column, gray elsewhere.
        for (int slot = 1; slot < inventory.getSize(); slot++) {
            // Only slots left empty by the buttons above get filler. Starting at 1 loses nothing
            // because slot 0 always holds Home.
            if (inventory.getItem(slot) == null) {
                // The column is slot % 9: slot 45 gives 0 and turns red, slot 53 gives 8 and turns
                // green, and slot 40 gives 4 and stays gray.
                boolean leftColumn = slot % COLUMNS == 0;
                boolean rightColumn = slot % COLUMNS == COLUMNS - 1;
                Material fill = leftColumn ? Material.RED_STAINED_GLASS_PANE
                        : rightColumn ? Material.GREEN_STAINED_GLASS_PANE
                        : Material.GRAY_STAINED_GLASS_PANE;
                inventory.setItem(slot, filler(fill));
            }
        }

        // Stack-size shortcut row: show 1–5 stacks of the item, each with total item count + cost
        long stackSize = item.stackSize();
        for (int i = 0; i < BUY_STACK_COUNT; i++) {
            int slot = BUY_STACK_START + i;
            // With 54 slots the highest stack slot is 51, so this break only triggers if the
            // layout constants change.
            if (slot >= inventory.getSize()) break;
            int stacks = i + 1;
            // The product is taken in long arithmetic and clamped to Integer.MAX_VALUE. With a
            // stack size of 64 and i = 2, this gives 3 stacks and 192 items, priced at 192 times
            // the buy price.
            long amount = Math.min(Integer.MAX_VALUE, stackSize * stacks);
            List<Component> lore = new ArrayList<>();
            lore.add(Menu.deserialize("<gray>Items:</gray> <yellow>" + Format.price(amount) + "</yellow>"));
            lore.add(Menu.deserialize("<gray>Cost:</gray> <gold>$"
                    + Format.price(item.buy() * amount) + "</gold>"));
            // This overwrites the gray filler the loop above already put in these slots. The title
            // is plural only above one: Buy 1 stack, Buy 2 stacks.
            inventory.setItem(slot, button(GREEN_CONCRETE,
                    Menu.title("Buy " + stacks + " stack" + (stacks > 1 ? "s" : ""), "#86efac", "#16a34a"),
                    lore));
        }
    }

    public static void open(Player player, JavaPlugin plugin, ShopRepository repository,
                            ShopItem item, Category category, int page, int quantity) {
        ItemDetailGUI gui = new ItemDetailGUI(plugin, repository, item, category, page, quantity);
        player.openInventory(gui.getInventory());
    }

    public ShopItem getItem() { return item; }
    public int getQuantity() { return quantity; }
    public Category getCategory() { return category; }
    public int getPage() { return page; }
}
