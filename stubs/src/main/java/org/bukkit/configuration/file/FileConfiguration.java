// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values by dotted path ("auth.enabled"): the file's value, else the defaults' (the bundled
 * config.yml), else the default the caller gives.
 */
public abstract class FileConfiguration {

    protected final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    /** The real method takes a Configuration; the stand-in has no other kind. */
    public void setDefaults(final FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Object get(final String path, final Object def) {
        Object node = root;
        for (String part : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(part) : null;
        }
        if (node != null) return node;
        return defaults == null ? def : defaults.get(path, def);
    }

    public String getString(final String path, final String def) {
        final Object val = get(path, def);
        return val == null ? def : val.toString();
    }

    public boolean getBoolean(final String path, final boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public int getInt(final String path, final int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }
}
