// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {

    @Override
    AnvilInventory getTopInventory();

    /** The text in the rename field, or null when there is none. */
    String getRenameText();
}
