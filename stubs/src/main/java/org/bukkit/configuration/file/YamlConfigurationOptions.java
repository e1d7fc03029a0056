// Stand-in for org.bukkit.configuration.file.YamlConfigurationOptions, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.configuration.file;

/** Saving options of a YAML configuration. */
public class YamlConfigurationOptions {

    private boolean copyDefaults;
    private String header;

    YamlConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** With true, defaults count as set and are written on save. */
    public YamlConfigurationOptions copyDefaults(final boolean value) {
        copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    /** Comment lines written at the top of the saved file. */
    public YamlConfigurationOptions header(final String value) {
        header = value;
        return this;
    }
}
