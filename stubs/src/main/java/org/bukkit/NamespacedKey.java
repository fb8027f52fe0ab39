// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/** A key in a namespace, written namespace:key. */
public final class NamespacedKey {

    private final String namespace;
    private final String key;

    public NamespacedKey(final String namespace, final String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plug-in's namespace, its lower-cased name. */
    public NamespacedKey(final Plugin plugin, final String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof NamespacedKey other && other.namespace.equals(namespace) && other.key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
