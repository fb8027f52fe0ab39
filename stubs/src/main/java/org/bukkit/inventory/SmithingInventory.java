// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory;

/**
 * A smithing table: slot 0 is the template, 1 the item to upgrade, 2 the addition, 3 the result.
 */
public interface SmithingInventory extends Inventory {
}
