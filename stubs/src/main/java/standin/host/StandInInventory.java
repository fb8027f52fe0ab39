// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A plain inventory of slots, the base of the other inventories. The title is what a view of it
 * shows. A stored stack of air or of no items counts as an empty slot.
 */
public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public StandInInventory(final InventoryHolder holder, final int size, final Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(final int index) {
        final ItemStack stack = slots[index];
        if (isEmpty(stack)) {
            slots[index] = null;
            return null;
        }
        return stack;
    }

    @Override
    public void setItem(final int index, final ItemStack item) {
        slots[index] = isEmpty(item) ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(final ItemStack... items) {
        final HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            final ItemStack item = items[i];
            final int max = Math.max(1, item.getMaxStackSize());
            int remaining = item.getAmount();
            for (int slot = 0; slot < getSize() && remaining > 0; slot++) {
                final ItemStack there = getItem(slot);
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    final int moved = Math.min(remaining, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    remaining -= moved;
                }
            }
            // Empty slots here take at most the material's own stack size, so 20 ender pearls (at
            // most 16 to a stack) go into an empty inventory as 16 in slot 0 and 4 in slot 1.
            // Bukkit splits what is left on the inventory's maximum stack size instead, which can
            // put more in one slot than the material allows.
            for (int slot = 0; slot < getSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    final ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                final ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        final ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++) contents[i] = getItem(i);
        return contents;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    private static boolean isEmpty(final ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }
}
