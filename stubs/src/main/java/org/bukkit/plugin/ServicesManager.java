// Stand-in for org.bukkit.plugin.ServicesManager, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.plugin;

/** Services plug-ins offer each other, looked up by class. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The provider of the highest priority, or null. */
    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    void unregisterAll(Plugin plugin);
}
