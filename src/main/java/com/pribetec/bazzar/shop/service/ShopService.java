/*
 * Runs shop buys and sells for a player. Inventory and cooldown checks happen on the calling
 * thread. Backend calls run in an async scheduler task, and every later message or inventory
 * change is passed back to the main thread with runTask. A buy checks free space and an estimated
 * balance, lets the backend debit, then adds the items and drops any overflow. A sell warns about
 * blocked stacks, removes clean units before the backend credits them, and gives them back if the
 * call throws. Two concurrent maps of per-player timestamps are shared across all calls.
 */
package com.pribetec.bazzar.shop.service;

import com.pribetec.bazzar.api.BackendClient;
import com.pribetec.bazzar.provenance.ItemOrigin;
import com.pribetec.bazzar.provenance.ProvenanceService;
import com.pribetec.bazzar.shop.model.ShopItem;
import com.pribetec.bazzar.util.Messages;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Buy / sell logic, delegated to the Bazzar backend.
 */
public final class ShopService {

    private final JavaPlugin plugin;
    private final BackendClient backend;
    private final ProvenanceService provenance;

    /**
     * Per-player time of the last accepted buy attempt, in System.currentTimeMillis milliseconds;
     * entries are overwritten and never removed here.
     */
    private final Map<UUID, Long> lastBuy = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSell = new ConcurrentHashMap<>();
    /**
     * Minimum gap between accepted attempts: a second click 300 ms after an accepted one is
     * refused, and one 500 ms after it passes.
     */
    private static final long BUY_COOLDOWN_MS = 500;
    private static final long SELL_COOLDOWN_MS = 500;

    /**
     * An attempt passes when no time is stored or at least cooldown ms have gone by, and now is
     * then stored; a refused attempt leaves the stored time alone. With 500: last 1000, call at
     * 1400 gives 400 < 500, so false; call at 1500 gives 500, so accepted and stored.
     */
    private boolean checkCooldown(Map<UUID, Long> map, UUID uuid, long cooldown) {
        long now = System.currentTimeMillis();
        Long last = map.get(uuid);
        if (last != null && now - last < cooldown) return false;
        map.put(uuid, now);
        return true;
    }

    public ShopService(JavaPlugin plugin, BackendClient backend, ProvenanceService provenance) {
        this.plugin = plugin;
        this.backend = backend;
        this.provenance = provenance;
    }

    /**
     * Buy {@code amount} units of {@code item}.
     * The backend debits the player's account; on success the items are delivered.
     */
    public void buy(Player player, ShopItem item, int amount) {
        // Zero or negative amounts return silently, before the cooldown is touched.
        if (amount <= 0) return;
        UUID uuid = player.getUniqueId();

        // The time is stored before the space check, so an attempt refused for lack of space still
        // blocks another buy for 500 ms.
        if (!checkCooldown(lastBuy, uuid, BUY_COOLDOWN_MS)) {
            player.sendMessage(Messages.cooldown());
            return;
        }

        // First, verify the player has physical room for the items locally, then trust the
        // backend for the authoritative debit.
        if (freeCapacity(player, item.material()) < amount) {
            player.sendMessage(Messages.notEnoughSpace());
            return;
        }

        // From here on, code runs off the main thread and the backend calls block it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            double balance;
            try {
                // A failure reading the balance aborts before any debit is asked for.
                balance = backend.getBalance(uuid);
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(Messages.backendUnreachable(e.getMessage())));
                return;
            }

            // A local estimate from the unit price, e.g. 2.5 × 64 = 160.0; it only gates the
            // request, and the amount actually charged comes from the backend result.
            double estimatedCost = item.buy() * amount;
            if (balance < estimatedCost) {
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(Messages.notEnoughBalance(balance, estimatedCost)));
                return;
            }

            BackendClient.ShopResult result;
            try {
                // The backend decides the debit itself, so it can still refuse after the local
                // estimate passed; that case is recognised by the exception text below.
                result = backend.shopBuy(uuid, player.getName(), item.id(), amount);
            } catch (BackendClient.ApiException e) {
                String msg = e.getMessage();
                // Matched case-insensitively. The balance is then read again so the message shows
                // a current figure, falling back to the first reading if that read fails.
                if (msg != null && msg.toLowerCase().contains("insufficient funds")) {
                    double currentBal;
                    try {
                        currentBal = backend.getBalance(uuid);
                    } catch (Exception ignored) {
                        currentBal = balance;
                    }
                    // currentBal is assigned in two places, so it is not effectively final. This
                    // copy lets the lambda capture the value.
                    final double cb = currentBal;
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(Messages.notEnoughBalance(cb, estimatedCost)));
                } else {
                    // Any other API error is shown as unreachable, with its message as detail.
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.sendMessage(Messages.backendUnreachable(msg)));
                }
                return;
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(Messages.backendUnreachable(e.getMessage())));
                return;
            }

            // Past this point the debit succeeded, so the items are delivered even if they do not
            // all fit.
            double newBalance = result.balance();
            double actualCost = result.costOrGain();
            // Deliver on the main thread; anything that doesn't fit is dropped at the player's feet.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // addItem returns the units it could not place; an empty map means all of them
                // were stored.
                Map<Integer, ItemStack> leftover = player.getInventory().addItem(
                        new ItemStack(item.material(), amount));
                int placed = amount;
                if (!leftover.isEmpty()) {
                    int unplaced = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
                    placed = Math.max(0, amount - unplaced);
                    // Overflow is dropped at the player's location, so all amount units still
                    // reach the world, while placed counts only what landed in the inventory.
                    leftover.values().forEach(s ->
                            player.getWorld().dropItemNaturally(player.getLocation(), s));
                }
                // When everything fit, the backend cost is shown; otherwise the cost is recomputed
                // for placed units only. E.g. 64 bought at 2.5 with 4 dropped reports 60 units and
                // 150.0.
                double reportedCost = placed == amount ? actualCost : item.buy() * placed;
                player.sendMessage(Messages.buySuccess(placed, item.displayName(),
                        reportedCost, newBalance));
            });
        });
    }

    public void buyStack(Player player, ShopItem item, int stacks) {
        // Widened to long before multiplying so the product cannot wrap: 64 × 40,000,000 =
        // 2,560,000,000 exceeds Integer.MAX_VALUE and is refused. A zero or negative product
        // passes through, and buy ignores it.
        long amount = (long) item.stackSize() * stacks;
        if (amount > Integer.MAX_VALUE) { player.sendMessage(Messages.tooManyAtOnce()); return; }
        buy(player, item, (int) amount);
    }

    /**
     * Sell {@code amount} units from the player's inventory (clamped to owned count).
     */
    public void sell(Player player, ShopItem item, int amount) {
        // Zero or negative amounts return before the sell cooldown is recorded.
        if (amount <= 0) return;
        if (!checkCooldown(lastSell, player.getUniqueId(), SELL_COOLDOWN_MS)) {
            player.sendMessage(Messages.cooldown());
            return;
        }

        // Warn the player if any stacks of this material are protector-blocked.
        int blockedCount = countBlocked(player, item.material());
        // The warning is sent even when clean items exist and the sale goes on, so the player
        // learns which units stay behind.
        if (blockedCount > 0) {
            ItemOrigin blockedOrigin = firstBlockedOrigin(player, item.material());
            // firstBlockedOrigin scans the inventory again and may return null; in that case no
            // warning is sent.
            if (blockedOrigin != null) {
                player.sendMessage(Messages.protectorBlockedStack(blockedOrigin.name(), blockedCount));
            }
        }

        // Only count clean items for selling.
        int ownedClean = countClean(player, item.material());
        if (ownedClean <= 0) {
            // If blocked stacks exist, they were already reported above.
            if (blockedCount > 0) return;
            player.sendMessage(Messages.noneToSell(item.displayName()));
            return;
        }
        // Clamps the request to the clean units held, e.g. asking for 100 with 40 clean sells 40.
        int toSell = Math.min(amount, ownedClean);
        if (toSell <= 0) {
            player.sendMessage(Messages.noneToSell(item.displayName()));
            return;
        }

        // Items leave the inventory before the backend is asked. removed, not toSell, is the
        // figure sent, reported and refunded.
        int removed = removeClean(player, item.material(), toSell);
        if (removed <= 0) return;

        UUID uuid = player.getUniqueId();
        // Built here, before the async task starts, holding exactly the removed units for the
        // refund path.
        ItemStack refund = new ItemStack(item.material(), removed);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            BackendClient.ShopResult result;
            try {
                result = backend.shopSell(uuid, player.getName(), item.id(), removed);
            } catch (BackendClient.ApiException e) {
                // On an API error the removed units go back to the player on the main thread, with
                // any overflow dropped by refund.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    refund(player, refund);
                    player.sendMessage(Messages.backendUnreachable(e.getMessage()));
                });
                return;
            } catch (Exception e) {
                // Any other failure gets the same refund and message as the API error above.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    refund(player, refund);
                    player.sendMessage(Messages.backendUnreachable(e.getMessage()));
                });
                return;
            }
            double newBalance = result.balance();
            // costOrGain carries the gain for sells.
            double gain = result.costOrGain();
            // The success message uses the backend's gain and new balance, not a local estimate.
            Bukkit.getScheduler().runTask(plugin, () ->
                    player.sendMessage(Messages.sellSuccess(removed, item.displayName(),
                            gain, newBalance)));
        });
    }

    /** Sell everything the player owns of the item (clean items only). */
    public void sellAll(Player player, ShopItem item) {
        // Counts clean units once and passes that count to sell, which recounts and clamps again.
        int ownedClean = countClean(player, item.material());
        // Also check for blocked items and warn if present. With clean items, sell warns instead.
        int blockedCount = countBlocked(player, item.material());
        // Here the blocked warning is sent only when nothing clean is held; otherwise sell sends
        // it.
        if (blockedCount > 0 && ownedClean <= 0) {
            ItemOrigin blockedOrigin = firstBlockedOrigin(player, item.material());
            if (blockedOrigin != null) {
                player.sendMessage(Messages.protectorBlockedStack(blockedOrigin.name(), blockedCount));
            }
        }
        if (ownedClean <= 0) {
            if (blockedCount > 0) return; // already reported above
            player.sendMessage(Messages.noneToSell(item.displayName()));
            return;
        }
        // sell applies its own cooldown, so a sellAll made within 500 ms of a previous accepted
        // sell is refused there.
        sell(player, item, ownedClean);
    }

    private void refund(Player player, ItemStack stack) {
        // Units that do not fit are dropped at the player's location, so none are lost.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
        leftover.values().forEach(s ->
                player.getWorld().dropItemNaturally(player.getLocation(), s));
    }

    /** Total amount of a material the player holds (clean + blocked combined). */
    private int count(Player player, Material material) {
        // Sum of the two separate scans below.
        return countClean(player, material) + countBlocked(player, material);
    }

    /** Count of clean (non-protector-blocked) items matching the material. */
    private int countClean(Player player, Material material) {
        int total = 0;
        // getStorageContents covers the main storage slots only, so armor and offhand items are
        // neither counted nor sold.
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material
                    && !provenance.isBlocked(stack)) {
                total += stack.getAmount();
            }
        }
        return total;
    }

    /** Count of items that are protector-blocked. */
    private int countBlocked(Player player, Material material) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material
                    && provenance.isBlocked(stack)) {
                total += stack.getAmount();
            }
        }
        return total;
    }

    /** Returns the deep origin of the first blocked stack matching the material, or null. */
    private ItemOrigin firstBlockedOrigin(Player player, Material material) {
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material
                    && provenance.isBlocked(stack)) {
                // Only the first blocked stack in slot order sets the origin; other blocked stacks
                // with a different origin are not named.
                return provenance.deepOrigin(stack);
            }
        }
        return null;
    }

    /** Removes up to {@code amount} clean (non-blocked) items. Returns the number removed. */
    private int removeClean(Player player, Material material, int amount) {
        int remaining = amount;
        // Takes from storage slots in order, partial stacks included. E.g. removing 40 from slots
        // holding 16, a blocked 64 and 32 takes all 16, skips the blocked stack, then takes 24 of
        // the 32, leaving 8.
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack stack = contents[i];
            if (stack == null || stack.getType() != material) continue;
            if (provenance.isBlocked(stack)) continue;
            int take = Math.min(stack.getAmount(), remaining);
            stack.setAmount(stack.getAmount() - take);
            remaining -= take;
            if (stack.getAmount() <= 0) {
                // A slot whose stack reached zero is also cleared through setItem at the same
                // index.
                player.getInventory().setItem(i, null);
            }
        }
        // Resends the inventory to the client after the changes.
        player.updateInventory();
        // This is less than amount only when clean units ran out.
        return amount - remaining;
    }

    /** Free space (in units) the player's inventory can hold for a material. */
    private int freeCapacity(Player player, Material material) {
        // The max stack size is at least 1. Each empty slot adds a full stack and each partial
        // stack of the material adds its gap: with max 64, two empty slots and one stack of 50
        // give 128 + 14 = 142.
        int max = Math.max(1, material.getMaxStackSize());
        int free = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null) {
                free += max;
            } else if (stack.getType() == material && stack.getAmount() < max) {
                free += max - stack.getAmount();
            }
        }
        return free;
    }
}
