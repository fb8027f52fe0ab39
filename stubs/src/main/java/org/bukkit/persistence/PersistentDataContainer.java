// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Typed values stored under namespaced keys. */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True when the key holds a value of the type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value under the key, or null when there is none. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
