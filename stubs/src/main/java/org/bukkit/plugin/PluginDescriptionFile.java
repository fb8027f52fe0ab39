// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What plugin.yml says: name, main class, version and commands. */
public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(final InputStream stream) {
        final Map<String, Object> map = new Yaml().load(stream);
        this.name = String.valueOf(map.get("name"));
        this.main = String.valueOf(map.get("main"));
        this.version = String.valueOf(map.get("version"));
        final Object cmds = map.get("commands");
        if (cmds instanceof Map<?, ?> m) {
            m.forEach((k, v) -> commands.put(String.valueOf(k),
                    v instanceof Map<?, ?> ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    /** name v version */
    public String getFullName() {
        return name + " v" + version;
    }

    /** Each command's plugin.yml entries (description, usage, aliases, ...), by command name. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
