// Stand-in for org.bukkit.plugin.Plugin, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A loaded plug-in. */
public interface Plugin {
    Server getServer();

    String getName();

    /** A logger named after the plug-in, writing to the server log. */
    Logger getLogger();

    /** {@code plugins/<name>/}. */
    File getDataFolder();

    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();

    boolean isEnabled();

    /** A file bundled in the plug-in's jar (or class folder), or null. */
    InputStream getResource(String filename);

    /** Copies a bundled file into the data folder; an existing file is kept unless {@code replace}. */
    void saveResource(String resourcePath, boolean replace);

    void onLoad();

    void onEnable();

    void onDisable();
}
