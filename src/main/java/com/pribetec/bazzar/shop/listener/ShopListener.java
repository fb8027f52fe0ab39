/*
 * Routes clicks and drags in the shop's three inventory screens to navigation or trades. onClick
 * cancels every interaction whose top inventory is a shop GUI, then picks a handler by holder type
 * and passes it the clicked slot. The category home opens a category's item grid, the grid opens
 * an item's detail screen or moves between pages, and the detail screen calls ShopService to buy
 * or sell. Each screen carries its own state (category, page, quantity), so every change opens a
 * new screen built from the old one's getters.
 */
package com.pribetec.bazzar.shop.listener;

import com.pribetec.bazzar.api.BackendClient;
import com.pribetec.bazzar.shop.gui.AbstractShopGui;
import com.pribetec.bazzar.shop.gui.CategoryGUI;
import com.pribetec.bazzar.shop.gui.CategoryItemsGUI;
import com.pribetec.bazzar.shop.gui.ItemDetailGUI;
import com.pribetec.bazzar.shop.model.Category;
import com.pribetec.bazzar.shop.model.ShopItem;
import com.pribetec.bazzar.shop.model.ShopRepository;
import com.pribetec.bazzar.shop.service.ShopService;
import com.pribetec.bazzar.util.Messages;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopListener implements Listener {

	private final JavaPlugin plugin;
	private final ShopRepository repository;
	private final ShopService service;
	private final BackendClient backend;

	public ShopListener(final JavaPlugin plugin, final ShopRepository repository, final ShopService service,
			final BackendClient backend) {
		this.plugin = plugin;
		this.repository = repository;
		this.service = service;
		this.backend = backend;
	}

	@EventHandler
	public void onDrag(final InventoryDragEvent event) {
		// Drags spread items over several slots and never reach onClick, so they are cancelled
		// whenever the top inventory belongs to a shop GUI.
		if (event.getInventory().getHolder() instanceof AbstractShopGui)
			event.setCancelled(true);
	}

	@EventHandler
	public void onClick(final InventoryClickEvent event) {
		final InventoryHolder holder = event.getInventory().getHolder();
		if (!(holder instanceof AbstractShopGui))
			return;
		// every click inside any of our 3 GUIs is intercepted (no taking items)
		event.setCancelled(true);
		// Cancelling comes before these checks, so clicks in the player's own inventory stay
		// blocked even though nothing handles them further.
		if (!(event.getWhoClicked() instanceof Player player))
			return;
		// The clicked inventory is null when the click lands outside the window.
		if (event.getClickedInventory() == null)
			return;
		// ignore clicks on the player's own inventory
		if (event.getClickedInventory().getHolder() != holder)
			return;

		if (holder instanceof CategoryGUI gui)
			handleCategory(player, gui, event.getSlot());
		else if (holder instanceof CategoryItemsGUI gui)
			handleCategoryItems(player, gui, event.getSlot());
		else if (holder instanceof ItemDetailGUI gui)
			handleItemDetail(player, gui, event.getSlot(), event.getClick());
	}

	// --- Home: category selection ---

	private void handleCategory(final Player player, final CategoryGUI gui, final int slot) {
		final Category category = gui.categoryAt(slot);
		if (category != null)
			CategoryItemsGUI.open(player, plugin, repository, category, 0);
	}

	// --- Category item grid ---

	private void handleCategoryItems(final Player player, final CategoryItemsGUI gui, final int slot) {
		// item click -> open detail
		final ShopItem item = gui.itemAt(slot);
		// An item slot takes precedence over the navigation constants. The detail screen opens
		// with quantity 1 and keeps the category and page for its back button.
		if (item != null) {
			ItemDetailGUI.open(player, plugin, repository, item, gui.getCategory(), gui.getPage(), 1);
			return;
		}
		// navigation controls
		if (slot == CategoryItemsGUI.SLOT_CLOSE || slot == CategoryItemsGUI.SLOT_CLOSE2) {
			player.closeInventory();
			return;
		}
		if (slot == CategoryItemsGUI.SLOT_HOME || slot == CategoryItemsGUI.SLOT_BACK) {
			openHome(player);
			return;
		}
		// Paging stays within 0..getLastPage(), so prev on page 0 or next on the last page does
		// nothing.
		if (slot == CategoryItemsGUI.SLOT_PREV && gui.getPage() > 0)
			CategoryItemsGUI.open(player, plugin, repository, gui.getCategory(), gui.getPage() - 1);
		else if (slot == CategoryItemsGUI.SLOT_NEXT && gui.getPage() < gui.getLastPage())
			CategoryItemsGUI.open(player, plugin, repository, gui.getCategory(), gui.getPage() + 1);
	}

	private void openHome(final Player player) {
		// getBalance runs off the main thread because it calls the backend. Its result or error
		// goes back through runTask, because opening inventories and messaging belong on the main
		// thread. On failure no home screen opens.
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

	// --- Item detail ---

	private void handleItemDetail(final Player player, final ItemDetailGUI gui, final int slot,
			final ClickType click) {
		final ShopItem item = gui.getItem();
		final int qty = gui.getQuantity();

		// auxiliary: middle-click on slot 22 sells all
		if (slot == ItemDetailGUI.ICON_SLOT && click == ClickType.MIDDLE) {
			service.sellAll(player, item);
			return;
		}
		// navigation, buy/sell buttons and quantity +/-
		if (slot < ItemDetailGUI.BUY_STACK_START) {
			// Every slot below the bulk row ends here, even when no case matches, so it never
			// reaches the buyStack arithmetic.
			switch (slot) {
			case ItemDetailGUI.SLOT_HOME -> openHome(player);
			case ItemDetailGUI.SLOT_BACK -> CategoryItemsGUI.open(player, plugin, repository, gui.getCategory(), gui.getPage());
			case ItemDetailGUI.BUY_SELECTED -> service.buy(player, item, qty);
			case ItemDetailGUI.SELL_64 -> service.sell(player, item, 64);
			case ItemDetailGUI.SELL_1 -> service.sell(player, item, 1);
			case ItemDetailGUI.SELL_10 -> service.sell(player, item, 10);
			case ItemDetailGUI.SELL_ALL -> service.sellAll(player, item);
			case ItemDetailGUI.BUY_1 -> service.buy(player, item, 1);
			case ItemDetailGUI.BUY_10 -> service.buy(player, item, 10);
			case ItemDetailGUI.BUY_64 -> service.buy(player, item, 64);
			// Quantity stays within 1..MAX_QUANTITY: with qty 5, minus 10 gives max(1, -5) = 1.
			case ItemDetailGUI.QTY_MINUS_1 -> reopenQty(player, gui, Math.max(1, qty - 1));
			case ItemDetailGUI.QTY_PLUS_1 -> reopenQty(player, gui, Math.min(ItemDetailGUI.MAX_QUANTITY, qty + 1));
			case ItemDetailGUI.QTY_MINUS_10 -> reopenQty(player, gui, Math.max(1, qty - 10));
			case ItemDetailGUI.QTY_PLUS_10 -> reopenQty(player, gui, Math.min(ItemDetailGUI.MAX_QUANTITY, qty + 10));
			default -> {
			}
			}
			return;
		}
		// bulk-buy row: slot 47+n -> buyStack with n+1
		final int stackIndex = slot - ItemDetailGUI.BUY_STACK_START;
		if (stackIndex >= 0 && stackIndex < ItemDetailGUI.BUY_STACK_COUNT)
			service.buyStack(player, item, stackIndex + 1);
	}

	private void reopenQty(final Player player, final ItemDetailGUI gui, final int qty) {
		// The quantity lives only in the ItemDetailGUI instance, so changing it opens a fresh
		// screen that copies the item, category and page.
		ItemDetailGUI.open(player, plugin, repository, gui.getItem(), gui.getCategory(), gui.getPage(), qty);
	}
}
