// Stand-in for org.bukkit.configuration.ConfigurationSection, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths. {@code getX(path)} falls back to the root's defaults;
 * {@code getX(path, def)} answers {@code def} when this configuration itself lacks the value.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    /** With {@code ignoreDefault} only this configuration's own values count. */
    boolean contains(String path, boolean ignoreDefault);

    boolean isSet(String path);

    String getCurrentPath();

    String getName();

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value ({@code null} removes it); a map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    boolean isList(String path);

    /** Strings and scalars of the list as strings; empty when there is no list. */
    List<String> getStringList(String path);

    /** The section at the path; a section only the defaults have is created here, empty. */
    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
