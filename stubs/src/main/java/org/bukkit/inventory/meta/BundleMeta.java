// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {

    /** Copies of the stacks in the bundle. */
    List<ItemStack> getItems();

    void addItem(ItemStack item);
}
