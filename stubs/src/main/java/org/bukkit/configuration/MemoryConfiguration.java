// Stand-in for org.bukkit.configuration.MemoryConfiguration, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.configuration;

/** A configuration held in memory. */
public class MemoryConfiguration extends MemorySection implements Configuration {

    private volatile Configuration defaults;

    public MemoryConfiguration() {
    }

    @Override
    public void addDefault(final String path, final Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(final Configuration defaults) {
        // Null is accepted here; Bukkit throws on null defaults.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    /** Whether defaults count as set (and are written on save); YAML files switch it in their options. */
    protected boolean copiesDefaults() {
        return false;
    }
}
