package com.pribetec.bazzar.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Settings that may come from outside the config: the process environment first, then the
 * {@code KEY=VALUE} lines of {@code .env} in the plugin's data folder. A blank value counts as
 * absent at either level.
 */
public final class Env {

    /** Read once when the object is built, so later edits to .env need a new Env. */
    private final Map<String, String> fileValues = new HashMap<>();

    public Env(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), ".env");
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                // Blank lines and # comments carry no setting. A line without '=' is skipped too.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                int eq = trimmed.indexOf('=');
                if (eq <= 0) continue;
                String key = trimmed.substring(0, eq).trim();
                String value = trimmed.substring(eq + 1).trim();
                // One pair of surrounding quotes is dropped, so API_URL="http://x" reads as http://x.
                if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                        || value.startsWith("'") && value.endsWith("'"))) {
                    value = value.substring(1, value.length() - 1);
                }
                // A key that appears twice keeps its last value.
                fileValues.put(key, value);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read .env: " + e.getMessage());
        }
    }

    /**
     * Environment variable, else the .env value, else the fallback (which may be null).
     */
    public String get(String key, String fallback) {
        String fromEnv = System.getenv(key);
        if (fromEnv != null && !fromEnv.isBlank()) return fromEnv.trim();
        String fromFile = fileValues.get(key);
        if (fromFile != null && !fromFile.isBlank()) return fromFile;
        return fallback;
    }
}
