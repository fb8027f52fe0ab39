// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.block;

/**
 * The direction a block faces, with the coordinate offset of one step that way.
 */
public enum BlockFace {
    NORTH(0, 0, -1),
    EAST(1, 0, 0),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0),
    SELF(0, 0, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(final int modX, final int modY, final int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    /** The x offset of one step in this direction. */
    public int getModX() {
        return modX;
    }

    /** The y offset of one step in this direction. */
    public int getModY() {
        return modY;
    }

    /** The z offset of one step in this direction. */
    public int getModZ() {
        return modZ;
    }
}
