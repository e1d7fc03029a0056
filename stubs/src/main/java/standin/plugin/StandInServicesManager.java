// Stand-in server implementation (not Paper API): the services registry.
package standin.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers by service class; the highest priority wins, earlier registrations win ties. */
public final class StandInServicesManager implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public StandInServicesManager() {
    }

    @Override
    public synchronized <T> void register(final Class<T> service, final T provider, final Plugin plugin,
                                          final ServicePriority priority) {
        // Fires no ServiceRegisterEvent, unlike Bukkit's services manager.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        // Stable sort: highest priority first.
        providers.sort(Comparator.comparing(p -> -p.getPriority().ordinal()));
    }

    @Override
    public <T> T load(final Class<T> service) {
        final RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(final Class<T> service) {
        for (final RegisteredServiceProvider<?> provider : providers) {
            if (provider.getService() == service) {
                return (RegisteredServiceProvider<T>) provider;
            }
        }
        return null;
    }

    @Override
    public synchronized void unregisterAll(final Plugin plugin) {
        // Fires no ServiceUnregisterEvent, unlike Bukkit's services manager.
        providers.removeIf(provider -> provider.getPlugin() == plugin);
    }
}
