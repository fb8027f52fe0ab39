// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Display name, lore and data of a stack; equal when all three are. */
public class StandInItemMeta implements ItemMeta {

    private Component displayName;
    private List<Component> lore;
    private StandInPersistentDataContainer data = new StandInPersistentDataContainer();

    /** A fresh meta of the kind the material carries. */
    public static StandInItemMeta forType(final Material type) {
        if (type.name().endsWith("SHULKER_BOX")) return new StandInShulkerMeta(type);
        if (type == Material.BUNDLE) return new StandInBundleMeta();
        return new StandInItemMeta();
    }

    /** True when the meta holds nothing, as if the stack had none. */
    public boolean isEmpty() {
        return displayName == null && lore == null && data.isEmpty();
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(final Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(final List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public StandInPersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            final StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(((StandInItemMeta) o).displayName, displayName)
                && Objects.equals(((StandInItemMeta) o).lore, lore) && ((StandInItemMeta) o).data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }
}
