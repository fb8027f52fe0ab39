// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;

/** A bundle's meta: the stacks inside it. */
public final class StandInBundleMeta extends StandInItemMeta implements BundleMeta {

    private List<ItemStack> items = new ArrayList<>();

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && items.isEmpty();
    }

    @Override
    public List<ItemStack> getItems() {
        return items.stream().map(ItemStack::clone).toList();
    }

    /**
     * This stub stores an air stack like any other, whereas Bukkit's bundle meta rejects null or
     * air items.
     */
    @Override
    public void addItem(final ItemStack item) {
        items.add(item.clone());
    }

    @Override
    public StandInBundleMeta clone() {
        final StandInBundleMeta copy = (StandInBundleMeta) super.clone();
        copy.items = new ArrayList<>(getItems());
        return copy;
    }

    @Override
    public boolean equals(final Object o) {
        return super.equals(o) && ((StandInBundleMeta) o).items.equals(items);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + items.hashCode();
    }
}
