// Stand-in for org.bukkit.configuration.Configuration, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.configuration;

/** The root section; may carry a second configuration holding default values. */
public interface Configuration extends ConfigurationSection {
    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
