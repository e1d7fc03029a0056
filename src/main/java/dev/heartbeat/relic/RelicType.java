package dev.heartbeat.relic;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One relic's definition. Type properties only — the variable part (bearer, location, state)
 * lives in {@link RelicRecord}.
 *
 * <p>The ability is NOT parsed here. {@link #ability()} is the raw {@code ability:} section,
 * left to whoever parses abilities.
 */
public record RelicType(
        String id,
        String displayName,
        String role,
        Material material,
        int customModelData,
        Color auraColor,
        ConfigurationSection ability
) {
}
