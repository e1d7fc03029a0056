/*
 * Builds an id-to-RelicType map from relics.yml for each id config.yml enables, skipping ids that
 * are undefined, disabled or given an unusable item material. It then publishes the map by
 * swapping a volatile reference, so readers see either the old map or the new one whole. Lookups,
 * the type list and the id set all read whichever map was current when they were called.
 */
package dev.heartbeat.relic;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The enabled relic types, keyed by id, as defined in relics.yml.
 */
public final class RelicRegistry {
    private final Logger logger;
    /**
     * Starts empty, so every lookup misses until load runs.
     */
    private volatile Map<String, RelicType> relics = Map.of();

    public RelicRegistry(Logger logger) { this.logger = logger; }

    /** Uses the file's own section for an id when it has one, otherwise the bundled default's. */
    public void load(YamlConfiguration relicsFile, List<String> enabledIds) {
        Map<String, RelicType> loaded = new LinkedHashMap<>();
        Configuration bundled = relicsFile.getDefaults();
        for (String id : enabledIds) {
            // contains with ignoreDefault true means a section in the user's file replaces the
            // bundled one entirely instead of merging with it.
            ConfigurationSection section = relicsFile.contains(id, true)
                    ? relicsFile.getConfigurationSection(id)
                    : (bundled == null ? null : bundled.getConfigurationSection(id));
            if (section == null) {
                logger.warning("config.yml lists relic '" + id + "' but relics.yml doesn't define it.");
                continue;
            }
            // A missing enabled key counts as enabled.
            if (!section.getBoolean("enabled", true)) continue;

            String materialName = section.getString("material", "");
            // An empty or unrecognized name gives null and the relic is skipped.
            Material material = Material.matchMaterial(materialName);
            if (material == null || !material.isItem() || material.isAir()) {
                logger.warning("relics.yml: " + id + " has an unknown item material '" + materialName + "', skipping it.");
                continue;
            }
            loaded.put(id, new RelicType(
                    id,
                    section.getString("display-name", id),
                    section.getString("role", ""),
                    material,
                    section.getInt("custom-model-data", 0),
                    auraColor(id, section.getString("aura-color")),
                    section.getConfigurationSection("ability")));
        }
        // Insertion order follows enabledIds; a repeated id overwrites its earlier entry but keeps
        // its first position.
        relics = Collections.unmodifiableMap(loaded);
    }

    private Color auraColor(String id, String hex) {
        if (hex == null || hex.isBlank()) return null;
        // For example "#FF8800" becomes "FF8800", six digits, and is parsed as hex; "FFF" has
        // three digits and falls through to the warning.
        String digits = hex.trim().startsWith("#") ? hex.trim().substring(1) : hex.trim();
        try {
            if (digits.length() == 6) return Color.fromRGB(Integer.parseInt(digits, 16));
        } catch (NumberFormatException ignored) {
            // A bad color loses the aura, not the relic.
        }
        logger.warning("relics.yml: " + id + " has an invalid aura-color '" + hex + "' (use #RRGGBB). No aura.");
        return null;
    }

    public Optional<RelicType> get(String id) {
        return Optional.ofNullable(relics.get(id));
    }

    public Collection<RelicType> all() {
        return relics.values();
    }

    public Set<String> ids() {
        return relics.keySet();
    }
}
