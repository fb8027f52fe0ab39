// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory;

import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.host.StandInItemMeta;

/** A stack of one material with an optional ItemMeta (name, lore, data, contents). */
public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    /** Null while the stack has no meta of its own. */
    private StandInItemMeta meta;

    public ItemStack(final Material type) {
        this(type, 1);
    }

    public ItemStack(final Material type, final int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(final int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (a fresh one when the stack has none); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StandInItemMeta.forType(type) : meta.clone();
    }

    /** Stores a copy of the meta; null removes it. */
    public boolean setItemMeta(final ItemMeta itemMeta) {
        meta = itemMeta == null ? null : (StandInItemMeta) itemMeta.clone();
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** Edits this stack's meta in place; false for air, which has none. */
    public boolean editMeta(final Consumer<? super ItemMeta> consumer) {
        if (type.isAir()) return false;
        if (meta == null) meta = StandInItemMeta.forType(type);
        consumer.accept(meta);
        return true;
    }

    /** Same material and equal meta; the amounts may differ. */
    public boolean isSimilar(final ItemStack stack) {
        return stack != null && stack.type == type && Objects.equals(effectiveMeta(), stack.effectiveMeta());
    }

    private StandInItemMeta effectiveMeta() {
        return meta == null || meta.isEmpty() ? null : meta;
    }

    @Override
    public ItemStack clone() {
        try {
            final ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ItemStack other && other.amount == amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, effectiveMeta());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
