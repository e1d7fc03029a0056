// Stand-in for org.bukkit.plugin.RegisteredServiceProvider, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.plugin;

/** One provider registered for a service class. */
public class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;
    private final ServicePriority priority;
    private final Plugin plugin;

    public RegisteredServiceProvider(final Class<T> service, final T provider, final ServicePriority priority,
                                     final Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public Class<T> getService() {
        return service;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
