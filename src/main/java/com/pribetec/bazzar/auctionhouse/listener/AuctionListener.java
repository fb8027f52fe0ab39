package com.pribetec.bazzar.auctionhouse.listener;

import com.pribetec.bazzar.auctionhouse.model.Listing;
import com.pribetec.bazzar.auctionhouse.service.AuctionService;
import com.pribetec.bazzar.auctionhouse.service.AuctionService.AuctionGui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Every click or drag while an auction GUI is on top is cancelled, so no item moves into or out
 * of it. Clicks on a listing are then routed by view: left-click buys in the browse view,
 * right-click retrieves in the active view.
 */
public final class AuctionListener implements Listener {

    private final AuctionService auctionService;

    public AuctionListener(final AuctionService auctionService) {
        this.auctionService = auctionService;
    }

    @EventHandler
    public void onDrag(final InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof AuctionGui)
            event.setCancelled(true);
    }

    @EventHandler
    public void onClick(final InventoryClickEvent event) {
        // Clicks in the player's own inventory are cancelled too, since a shift-click there would
        // move a stack into the GUI.
        if (!(event.getView().getTopInventory().getHolder() instanceof AuctionGui gui)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // The clicked inventory is null for clicks outside the window. Only the top inventory
        // holds listings.
        if (event.getClickedInventory() == null || event.getClickedInventory().getHolder() != gui) return;
        final Listing listing = gui.listingAt(event.getSlot());
        if (listing == null) return;
        if (gui.getView() == AuctionService.View.BROWSE && event.isLeftClick()) {
            auctionService.buy(player, gui, listing);
        } else if (gui.getView() == AuctionService.View.ACTIVE && event.isRightClick()) {
            auctionService.retrieve(player, gui, listing);
        }
    }
}
