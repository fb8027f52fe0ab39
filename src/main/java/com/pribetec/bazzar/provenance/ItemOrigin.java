package com.pribetec.bazzar.provenance;

/**
 * Where an item came from. The constants are declared weakest first, so the ordinal orders the
 * taints: merging two origins keeps the one declared later.
 */
public enum ItemOrigin {
    /** Gained in play. The only origin that may enter the economy. */
    SURVIVAL,
    /** Spawned by a command such as /give, or picked up right after one. */
    COMMAND,
    /** Taken from the creative inventory, or dropped by blocks placed in creative. */
    CREATIVE
}
