// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** The one world; it keeps the items dropped into it. */
public final class StandInWorld implements World {

    private final String name;
    private final UUID uid;
    private final Console console;
    private final List<Item> items = new CopyOnWriteArrayList<>();

    StandInWorld(final String name, final Console console) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.console = console;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Item dropItemNaturally(final Location location, final ItemStack item) {
        final StandInItem dropped = new StandInItem(this, location.clone(), item);
        items.add(dropped);
        console.print("[" + name + "] dropped " + Console.describe(item) + " at " + location.getBlockX() + " "
                + location.getBlockY() + " " + location.getBlockZ());
        return dropped;
    }

    /** The items dropped so far. */
    public List<Item> items() {
        return List.copyOf(items);
    }
}
