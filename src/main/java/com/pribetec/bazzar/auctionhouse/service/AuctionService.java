package com.pribetec.bazzar.auctionhouse.service;

import com.google.gson.JsonObject;
import com.pribetec.bazzar.api.BackendClient;
import com.pribetec.bazzar.auctionhouse.model.Listing;
import com.pribetec.bazzar.provenance.ProvenanceService;
import com.pribetec.bazzar.shop.util.Format;
import com.pribetec.bazzar.util.Menu;
import com.pribetec.bazzar.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Auction house logic, delegated to the Bazzar backend. Backend calls run off the main thread;
 * every message, inventory change and GUI update goes back through runTask, because Bukkit player
 * and inventory calls belong on the main thread.
 */
public final class AuctionService {

    /** Five rows of nine: one listing per slot, as many as the backend sends on its first page. */
    public static final int SIZE = 45;
    /** Seconds the backend may hold a live-browse poll open before answering unchanged. */
    private static final int POLL_TIMEOUT_SECONDS = 30;
    /** Pause before polling again after a failed poll, so a dead backend is not hammered. */
    private static final long POLL_RETRY_TICKS = 40L;

    /** The four auction views, each with its GUI title. */
    public enum View {
        BROWSE("Auction House"),
        ACTIVE("My Listings"),
        BOUGHT("Bought Items"),
        HISTORY("Auction History");

        private final String title;

        View(String title) {
            this.title = title;
        }
    }

    private final JavaPlugin plugin;
    private final BackendClient backend;
    private final ProvenanceService provenance;

    public AuctionService(JavaPlugin plugin, BackendClient backend, ProvenanceService provenance) {
        this.plugin = plugin;
        this.backend = backend;
        this.provenance = provenance;
    }

    // ── Views ────────────────────────────────────────────────────────────────

    /**
     * Fetches the view's first page off the main thread and opens it in a new auction GUI. The
     * active view also tells the player how to retrieve; the browse view then stays live.
     */
    public void open(final Player player, final View view) {
        final UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final BackendClient.Page page;
            try {
                page = fetch(view, uuid);
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(Messages.ahBackendUnreachable(e.getMessage())));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                final AuctionGui gui = new AuctionGui(view);
                gui.render(page);
                player.openInventory(gui.getInventory());
                if (view == View.ACTIVE) player.sendMessage(Messages.ahRetrieveHint());
                if (view == View.BROWSE) watch(player, gui);
            });
        });
    }

    private BackendClient.Page fetch(final View view, final UUID uuid) throws Exception {
        return switch (view) {
            case BROWSE -> backend.fetchFirstPage(uuid);
            case ACTIVE -> backend.fetchActive(uuid);
            case BOUGHT -> backend.fetchBought(uuid);
            case HISTORY -> backend.fetchHistory(uuid);
        };
    }

    /**
     * Live browse: long-polls the listing feed off the main thread and redraws the same inventory
     * in place whenever the version moves past the one on screen. Called on the main thread; each
     * round schedules the next one and the chain ends once the player no longer has this GUI open.
     */
    private void watch(final Player player, final AuctionGui gui) {
        // Read here, on the main thread, because render changes it there.
        final int since = gui.version;
        final UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            BackendClient.Page polled = null;
            try {
                polled = backend.pollFirstPage(uuid, since, POLL_TIMEOUT_SECONDS);
            } catch (Exception e) {
                // Handled below, once the plug-in is known to be still enabled.
            }
            // A poll still under way when the plug-in disables has nothing left to redraw.
            if (!plugin.isEnabled()) return;
            if (polled == null) {
                // The backend may be briefly down. That does not end live browsing: the poll is
                // retried after a pause, and since keeps any change from being missed.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (isOpen(player, gui)) watch(player, gui);
                }, POLL_RETRY_TICKS);
                return;
            }
            final BackendClient.Page page = polled;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!isOpen(player, gui)) return;
                if (page.version() != gui.version) gui.render(page);
                watch(player, gui);
            });
        });
    }

    /** Fetches the GUI's view again and redraws it in place if the player still has it open. */
    private void refresh(final Player player, final AuctionGui gui) {
        final UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final BackendClient.Page page;
            try {
                page = fetch(gui.view, uuid);
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(Messages.ahBackendUnreachable(e.getMessage())));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (isOpen(player, gui)) gui.render(page);
            });
        });
    }

    private static boolean isOpen(final Player player, final AuctionGui gui) {
        return player.getOpenInventory().getTopInventory().getHolder() == gui;
    }

    // ── Sell ─────────────────────────────────────────────────────────────────

    /**
     * Lists the held stack for {@code price}. The stack leaves the hand before the backend call,
     * so it cannot be moved or listed twice while the call runs; it comes back if the listing is
     * not placed.
     */
    public void sell(final Player player, final double price) {
        final ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            player.sendMessage(Messages.ahNeedItem());
            return;
        }
        // Creative or command items, or containers holding them, may not enter the economy.
        if (provenance.isBlocked(hand)) {
            player.sendMessage(Messages.protectorBlocked(provenance.deepOrigin(hand).name()));
            return;
        }
        final ItemStack stack = hand.clone();
        final String origin = provenance.deepOrigin(stack).name();
        player.getInventory().setItemInMainHand(null);
        player.updateInventory();

        final UUID uuid = player.getUniqueId();
        final String name = player.getName();
        final String material = stack.getType().name();
        final int amount = stack.getAmount();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                backend.sell(uuid, name, material, amount, price, "player", origin);
            } catch (BackendClient.ApiException e) {
                // BackendClient.send wraps transport failures in ApiException too, with a message
                // starting "Failed to reach backend". Only those mean the backend was not reached;
                // every other ApiException is the backend's answer, i.e. a refusal.
                final boolean unreachable = e.getMessage() != null
                        && e.getMessage().startsWith("Failed to reach backend");
                Bukkit.getScheduler().runTask(plugin, () -> {
                    give(player, stack);
                    player.sendMessage(unreachable
                            ? Messages.ahBackendUnreachable(e.getMessage())
                            : Messages.ahRejected());
                });
                return;
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    give(player, stack);
                    player.sendMessage(Messages.ahBackendUnreachable(e.getMessage()));
                });
                return;
            }
            Bukkit.getScheduler().runTask(plugin,
                    () -> player.sendMessage(Messages.ahListingPlaced(amount, material, price)));
        });
    }

    // ── Buy and retrieve ─────────────────────────────────────────────────────

    /** Buys a listing shown in the browse view, then redraws the view. */
    public void buy(final Player player, final AuctionGui gui, final Listing listing) {
        // Player names are unique regardless of case. The backend refuses own listings as well,
        // by account; this check only spares the round trip.
        if (listing.seller().equalsIgnoreCase(player.getName())) {
            player.sendMessage(Messages.ahOwnItem());
            return;
        }
        final UUID uuid = player.getUniqueId();
        final String name = player.getName();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final double balance;
            try {
                balance = backend.buy(uuid, name, Long.parseLong(listing.id()));
            } catch (Exception e) {
                // A listing that is gone, already sold or unaffordable ends here; the redraw shows
                // what is left.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(Messages.error(e.getMessage()));
                    refresh(player, gui);
                });
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                give(player, listing.material(), listing.amount());
                player.sendMessage(Messages.buySuccess(listing.amount(), listing.material(),
                        listing.price(), balance));
                refresh(player, gui);
            });
        });
    }

    /** Takes one of the player's own listings back from the active view, then redraws the view. */
    public void retrieve(final Player player, final AuctionGui gui, final Listing listing) {
        final UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final JsonObject answer;
            try {
                answer = backend.retrieve(uuid, Long.parseLong(listing.id()));
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(Messages.error(e.getMessage()));
                    refresh(player, gui);
                });
                return;
            }
            // The backend's answer says what comes back; the listing as shown is the fallback.
            final String material = answer.has("material") && !answer.get("material").isJsonNull()
                    ? answer.get("material").getAsString() : listing.material();
            final int amount = answer.has("amount") ? answer.get("amount").getAsInt() : listing.amount();
            Bukkit.getScheduler().runTask(plugin, () -> {
                give(player, material, amount);
                player.sendMessage(Messages.ahRetrieved(amount, material));
                refresh(player, gui);
            });
        });
    }

    // ── Items ────────────────────────────────────────────────────────────────

    /** Gives {@code amount} of a material in stacks of its maximum size. */
    private void give(final Player player, final String materialName, final int amount) {
        final Material material = Material.matchMaterial(materialName);
        if (material == null) {
            // Paid or taken back already, but this server has no such material.
            player.sendMessage(Messages.error("Unknown material " + materialName + "."));
            return;
        }
        final int max = Math.max(1, material.getMaxStackSize());
        for (int left = amount; left > 0; left -= max) {
            give(player, new ItemStack(material, Math.min(left, max)));
        }
    }

    /** Whatever addItem cannot place is dropped at the player's location rather than lost. */
    private void give(final Player player, final ItemStack stack) {
        final Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
        leftover.values().forEach(s -> player.getWorld().dropItemNaturally(player.getLocation(), s));
    }

    // ── GUI ──────────────────────────────────────────────────────────────────

    /**
     * One auction view. It is the holder of its inventory, so a listener can tell an auction GUI
     * and its view from the holder. Only the main thread touches it.
     */
    public static final class AuctionGui implements InventoryHolder {

        private final View view;
        private final Inventory inventory;
        private final Map<Integer, Listing> slotListings = new HashMap<>();
        /** Version of the page on screen; live browse polls for anything newer. */
        private int version;

        private AuctionGui(View view) {
            this.view = view;
            this.inventory = Bukkit.createInventory(this, SIZE, Component.text(view.title));
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        public View getView() {
            return view;
        }

        /** Returns null for slots that hold no listing. */
        public Listing listingAt(int slot) {
            return slotListings.get(slot);
        }

        /**
         * Redraws every slot in place, one listing per slot from slot 0, and empties the rest, so
         * whoever has the inventory open sees the new page without reopening.
         */
        private void render(BackendClient.Page page) {
            slotListings.clear();
            final List<Listing> items = page.items();
            for (int slot = 0; slot < SIZE; slot++) {
                if (slot < items.size()) {
                    slotListings.put(slot, items.get(slot));
                    inventory.setItem(slot, icon(items.get(slot)));
                } else {
                    inventory.setItem(slot, null);
                }
            }
            this.version = page.version();
        }

        /**
         * The listing's material as icon, its stack showing the amount as far as the material
         * stacks; the name and lore carry the full amount, the price and the seller.
         */
        private ItemStack icon(Listing listing) {
            final Material material = Material.matchMaterial(listing.material());
            // A material this server does not know is shown as paper.
            final Material shown = material == null ? Material.PAPER : material;
            final ItemStack icon = new ItemStack(shown,
                    Math.max(1, Math.min(listing.amount(), shown.getMaxStackSize())));
            final List<Component> lore = new ArrayList<>();
            lore.add(Menu.deserialize("<gray>Price:</gray> <gold>$" + Format.price(listing.price()) + "</gold>"));
            // The seller's name is appended as plain text, so it is never read as markup.
            lore.add(Component.text("Seller: ", NamedTextColor.GRAY)
                    .append(Component.text(listing.seller(), NamedTextColor.YELLOW)));
            if (view == View.BROWSE) {
                lore.add(Component.empty());
                lore.add(Menu.deserialize("<yellow>▸</yellow> <gray>Left-click to buy</gray>"));
            } else if (view == View.ACTIVE) {
                lore.add(Component.empty());
                lore.add(Menu.deserialize("<yellow>▸</yellow> <gray>Right-click to retrieve</gray>"));
            }
            icon.editMeta(meta -> {
                meta.displayName(Menu.title(listing.amount() + "x " + listing.material()));
                meta.lore(lore);
            });
            return icon;
        }
    }
}
