// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

/** A shulker box item's meta: it carries the box's 27 slots once a block state was set. */
public final class StandInShulkerMeta extends StandInItemMeta implements BlockStateMeta {

    private final Material type;
    /** Null until a block state is set. */
    private ItemStack[] contents;

    StandInShulkerMeta(final Material type) {
        this.type = type;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && contents == null;
    }

    @Override
    public BlockState getBlockState() {
        final Box box = new Box(type);
        for (int i = 0; contents != null && i < contents.length; i++) box.getInventory().setItem(i, contents[i]);
        return box;
    }

    @Override
    public void setBlockState(final BlockState blockState) {
        contents = deepCopy(((ShulkerBox) blockState).getInventory().getContents());
    }

    @Override
    public StandInShulkerMeta clone() {
        final StandInShulkerMeta copy = (StandInShulkerMeta) super.clone();
        copy.contents = contents == null ? null : deepCopy(contents);
        return copy;
    }

    @Override
    public boolean equals(final Object o) {
        return super.equals(o) && Arrays.equals(((StandInShulkerMeta) o).contents, contents);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(contents);
    }

    private static ItemStack[] deepCopy(final ItemStack[] stacks) {
        return Arrays.stream(stacks).map(s -> s == null ? null : s.clone()).toArray(ItemStack[]::new);
    }

    /** The box state handed out by getBlockState: a copy the item changes only through setBlockState. */
    private static final class Box implements ShulkerBox {

        private final Material type;
        private final StandInInventory inventory;

        Box(final Material type) {
            this.type = type;
            this.inventory = new StandInInventory(this, 27, Component.text("Shulker Box"));
        }

        @Override
        public Material getType() {
            return type;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
