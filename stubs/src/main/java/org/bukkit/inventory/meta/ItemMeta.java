// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {

    /** The custom name, or null when there is none. */
    Component displayName();

    void displayName(Component displayName);

    /** A copy of the lore lines, or null when there are none. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    ItemMeta clone();
}
