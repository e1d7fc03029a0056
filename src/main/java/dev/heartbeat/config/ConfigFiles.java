package dev.heartbeat.config;

import dev.heartbeat.HeartbeatPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plug-in's three YAML files, each backed by the copy bundled in the jar as its defaults.
 * {@link #load()} swaps each file whole, so readers on other threads see the old or the new one.
 */
public final class ConfigFiles {

    private final HeartbeatPlugin plugin;
    /**
     * load() replaces each field with a new object; volatile lets other threads see that object as
     * soon as it is assigned.
     */
    private volatile YamlConfiguration config;
    private volatile YamlConfiguration messages;
    private volatile YamlConfiguration relics;

    public ConfigFiles(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Writes missing files from the jar, then (re)loads all three. */
    public void load() {
        // The three are swapped one after another, so a reader on another thread may briefly see a
        // new config alongside old messages.
        config = load("config.yml", config);
        messages = load("messages.yml", messages);
        relics = load("relics.yml", relics);
    }

    private YamlConfiguration load(String name, YamlConfiguration previous) {
        YamlConfiguration bundled = bundled(name);
        File file = new File(plugin.getDataFolder(), name);
        // saveResource with replace=false still warns about an existing file, so it is only called
        // when the file is absent.
        if (bundled != null && !file.exists()) {
            plugin.saveResource(name, false);
        }
        // A fresh object on every load, so a failed parse leaves the previous copy untouched for
        // the fallback below.
        YamlConfiguration yaml = new YamlConfiguration();
        if (bundled != null) {
            // Keys the file lacks fall back to the jar's values, so a file holding only a few
            // overrides still answers every key.
            yaml.setDefaults(bundled);
        }
        // Only when the jar has no copy and the folder has none either: an empty configuration,
        // not an error.
        if (!file.exists()) {
            return yaml;
        }
        try {
            yaml.load(file);
            return yaml;
        } catch (Exception e) {
            // A broken file keeps what was loaded before; on first load only the bundled defaults apply.
            plugin.getLogger().warning(name + " could not be loaded (" + e.getMessage() + "); "
                    + (previous != null ? "keeping the previous copy." : "using the bundled defaults."));
            return previous != null ? previous : yaml;
        }
    }

    /** The jar's copy of {@code name}, or null when the jar has none or it can't be read. */
    private YamlConfiguration bundled(String name) {
        try (InputStream in = plugin.getResource(name)) {
            // The stream is closed by try-with-resources once it has been read.
            return in == null ? null
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().warning("The bundled " + name + " could not be read: " + e);
            return null;
        }
    }

    public YamlConfiguration config() {
        return config;
    }

    public YamlConfiguration messages() {
        return messages;
    }

    public YamlConfiguration relics() {
        return relics;
    }
}
