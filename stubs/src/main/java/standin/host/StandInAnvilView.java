// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.view.AnvilView;

/** An open anvil with its rename field. */
public final class StandInAnvilView extends StandInView implements AnvilView {

    /** What was typed into the field; null until the player types. */
    private String renameText;

    StandInAnvilView(final HumanEntity player, final StandInAnvilInventory top, final PlayerInventory bottom) {
        super(player, top, bottom, top.title());
    }

    @Override
    public AnvilInventory getTopInventory() {
        return (AnvilInventory) super.getTopInventory();
    }

    /** The typed text; before any typing, the name of the first item, as the client fills it in. */
    @Override
    public String getRenameText() {
        if (renameText != null) return renameText;
        final ItemStack first = getTopInventory().getFirstItem();
        if (first == null || !first.hasItemMeta() || first.getItemMeta().displayName() == null) return null;
        return PlainTextComponentSerializer.plainText().serialize(first.getItemMeta().displayName());
    }

    void setRenameText(final String renameText) {
        this.renameText = renameText;
    }
}
