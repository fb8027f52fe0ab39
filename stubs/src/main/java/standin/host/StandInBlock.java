// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

/**
 * A block at one position of a world, holding its material. The stand-in world keeps no terrain:
 * tests make the blocks their events are about, and a neighbour reached with
 * {@link #getRelative(BlockFace)} is a fresh block of air at that position.
 */
public class StandInBlock implements Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private volatile Material type;

    public StandInBlock(final World world, final int x, final int y, final int z, final Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(final BlockFace face) {
        return new StandInBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ(), Material.AIR);
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setType(final Material type, final boolean applyPhysics) {
        this.type = type;
    }

    /** One stack of the block's own material; nothing for air. */
    @Override
    public Collection<ItemStack> getDrops() {
        final List<ItemStack> drops = new ArrayList<>();
        if (!type.isAir()) drops.add(new ItemStack(type));
        return drops;
    }
}
