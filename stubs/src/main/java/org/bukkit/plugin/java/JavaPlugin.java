// Stand-in for org.bukkit.plugin.java.JavaPlugin, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.plugin.PluginContext;

/**
 * Base class of plug-ins. Only the stand-in's plugin manager creates them: the constructor takes the
 * context (server, plugin.yml, files) the manager prepared for this instance.
 */
public abstract class JavaPlugin implements Plugin {

    private final PluginContext context;

    protected JavaPlugin() {
        this.context = PluginContext.claim(this);
    }

    @Override
    public final Server getServer() {
        return context.server();
    }

    @Override
    public final String getName() {
        return context.description().getName();
    }

    @Override
    public final Logger getLogger() {
        return context.logger();
    }

    @Override
    public final File getDataFolder() {
        return context.dataFolder();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return context.description();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return context.description();
    }

    @Override
    public final boolean isEnabled() {
        return context.enabled();
    }

    @Override
    public InputStream getResource(final String filename) {
        return context.resource(filename);
    }

    @Override
    public void saveResource(final String resourcePath, final boolean replace) {
        context.saveResource(resourcePath, replace);
    }

    /** The class loader of the plug-in's jar or class folder. */
    protected final ClassLoader getClassLoader() {
        // With no loader in the context, this falls back to the class's own loader, while Bukkit
        // always returns the loader that loaded the plug-in.
        return context.loader() != null ? context.loader() : getClass().getClassLoader();
    }

    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return context.lifecycle();
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return context.description().getFullName();
    }
}
