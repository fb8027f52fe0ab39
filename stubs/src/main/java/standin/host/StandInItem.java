// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item lying in the world. */
public final class StandInItem implements Item {

    private final UUID id = UUID.randomUUID();
    private final World world;
    private final Location location;
    private ItemStack stack;

    public StandInItem(final World world, final Location location, final ItemStack stack) {
        this.world = world;
        this.location = location;
        this.stack = stack.clone();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** The stack itself, so changes to it change the item. */
    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(final ItemStack stack) {
        this.stack = stack.clone();
    }
}
