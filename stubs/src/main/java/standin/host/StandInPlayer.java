// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online player: storage, cursor, game mode, op flag, the open view and every message
 * received. With nothing open, the open view is the player's own, whose top is their storage.
 */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInView ownView = new StandInView(this, inventory, inventory, Component.text("Crafting"));
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private volatile InventoryView openView = ownView;
    /** Null when the cursor is empty. */
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;

    StandInPlayer(final StandInServer server, final String name, final boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        // The id an offline-mode server gives the name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    @Override
    public Location getLocation() {
        return new Location(server.world(), 0.5, 64, 0.5);
    }

    @Override
    public void sendMessage(final Component message) {
        messages.add(message);
        server.console().print("[" + name + "] " + Console.plain(message));
    }

    @Override
    public void sendMessage(final String message) {
        sendMessage(Component.text(message));
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }

    public List<String> plainMessages() {
        return messages.stream().map(Console::plain).toList();
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(final boolean value) {
        this.op = value;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return isEmpty(cursor) ? new ItemStack(Material.AIR, 0) : cursor;
    }

    /** Puts a copy of the stack on the cursor (tests); null empties it. */
    public void setItemOnCursor(final ItemStack item) {
        cursor = isEmpty(item) ? null : item.clone();
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Fires PlayerGameModeChangeEvent and changes the mode unless it is cancelled. */
    @Override
    public void setGameMode(final GameMode mode) {
        if (mode == gameMode) return;
        if (!server.callEvent(new PlayerGameModeChangeEvent(this, mode)).isCancelled()) gameMode = mode;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public InventoryView openInventory(final Inventory inventory) {
        final Component title = inventory instanceof StandInInventory s ? s.title() : Component.text("Inventory");
        return open(new StandInView(this, inventory, this.inventory, title));
    }

    @Override
    public InventoryView openAnvil(final Location location, final boolean force) {
        return open(new StandInAnvilView(this, new StandInAnvilInventory(), inventory));
    }

    private InventoryView open(final StandInView view) {
        closeInventory();
        openView = view;
        return view;
    }

    /**
     * Fires InventoryCloseEvent for the open view; the stack on the cursor, and what is left in an
     * anvil's two input slots, go back to the storage (what does not fit drops).
     */
    @Override
    public void closeInventory() {
        final InventoryView closing = openView;
        if (closing == ownView) return;
        // The player's own view counts as open before the event, so a handler may open another.
        openView = ownView;
        server.callEvent(new InventoryCloseEvent(closing));
        if (closing instanceof StandInAnvilView anvil) {
            for (int slot = 0; slot < 2; slot++) {
                giveBack(anvil.getTopInventory().getItem(slot));
                anvil.getTopInventory().setItem(slot, null);
            }
        }
        giveBack(cursor);
        cursor = null;
    }

    private void giveBack(final ItemStack back) {
        if (back != null) inventory.addItem(back).values().forEach(s -> getWorld().dropItemNaturally(getLocation(), s));
    }

    /** There is no client; the console prints the open view again at the next tick. */
    @Override
    public void updateInventory() {
        server.console().resend(this);
    }

    /**
     * A plain left or right click on a slot, as the client does it once the click event was not
     * cancelled: pick up (right: half), put down (right: one), add to a similar stack, or swap.
     */
    void clickSlot(final Inventory clicked, final int slot, final boolean right) {
        final ItemStack current = clicked.getItem(slot);
        if (cursor == null) {
            if (current == null) return;
            final ItemStack picked = current.clone();
            picked.setAmount(right ? (current.getAmount() + 1) / 2 : current.getAmount());
            current.setAmount(current.getAmount() - picked.getAmount());
            if (current.getAmount() <= 0) clicked.setItem(slot, null);
            cursor = picked;
        } else if (current == null || current.isSimilar(cursor)) {
            final int there = current == null ? 0 : current.getAmount();
            final int room = Math.max(1, cursor.getMaxStackSize()) - there;
            final int moved = Math.min(room, right ? 1 : cursor.getAmount());
            if (moved <= 0) return;
            final ItemStack placed = cursor.clone();
            placed.setAmount(there + moved);
            clicked.setItem(slot, placed);
            cursor.setAmount(cursor.getAmount() - moved);
            if (cursor.getAmount() <= 0) cursor = null;
        } else {
            final ItemStack held = cursor;
            cursor = current;
            clicked.setItem(slot, held);
        }
    }

    private static boolean isEmpty(final ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
