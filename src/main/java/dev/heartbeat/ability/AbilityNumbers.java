package dev.heartbeat.ability;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * An immutable snapshot of one relic's {@code ability:} section in relics.yml. Keys ending in
 * {@code -seconds} hold seconds; {@link #ticks} and {@link #millis} convert them. A missing key
 * reads as 0, false or the given fallback.
 */
public final class AbilityNumbers {

    private final Map<String, Object> values = new HashMap<>();

    /** Copies the top-level values of the section, which may be null. */
    public AbilityNumbers(ConfigurationSection section) {
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Object value = section.get(key);
                // Nested sections are not numbers; leaving them out keeps the snapshot immutable.
                if (value != null && !(value instanceof ConfigurationSection)) {
                    values.put(key, value);
                }
            }
        }
    }

    public double number(String key) {
        // Text, lists or booleans under a key read as 0, the same as a missing key.
        return values.get(key) instanceof Number number ? number.doubleValue() : 0;
    }

    /** Seconds as ticks, rounded: 2.5 gives 50. */
    public int ticks(String key) {
        // 20 ticks to the second, rounded to the nearest tick: 0.03 seconds gives 1.
        return (int) Math.round(number(key) * 20);
    }

    /** Seconds as milliseconds, rounded: 2.5 gives 2500. */
    public long millis(String key) {
        return Math.round(number(key) * 1000);
    }

    public boolean flag(String key) {
        // Only a real boolean counts; the text "true" reads as false.
        return values.get(key) instanceof Boolean flag && flag;
    }

    public String text(String key, String fallback) {
        Object value = values.get(key);
        // Any stored value becomes text, so a number comes back in its string form.
        return value == null ? fallback : value.toString();
    }
}
