// Part of the stand-in server (not Paper's API): the services registry.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers by service class; for one service the highest priority (then the earliest) wins. */
final class StandInServicesManager implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        if (service == null || provider == null || plugin == null || priority == null) {
            throw new IllegalArgumentException("Service, provider, plugin and priority may not be null");
        }
        // Bukkit's services manager also fires a ServiceRegisterEvent when a provider is
        // registered; this stub fires no event.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        // No ServiceUnregisterEvent is fired for the removed registrations, unlike Bukkit's
        // services manager.
        providers.removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        providers.removeIf(registration -> registration.getService() == service
                && registration.getProvider() == provider);
    }

    @Override
    public void unregister(Object provider) {
        providers.removeIf(registration -> registration.getProvider() == provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<T>> all = sorted(service);
        return all.isEmpty() ? null : all.get(0);
    }

    @Override
    public List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> registration : providers) {
            if (registration.getPlugin() == plugin) {
                out.add(registration);
            }
        }
        return out;
    }

    @Override
    public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        return sorted(service);
    }

    @Override
    public boolean isProvidedFor(Class<?> service) {
        return getRegistration(service) != null;
    }

    @SuppressWarnings("unchecked")
    private <T> List<RegisteredServiceProvider<T>> sorted(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> registration : providers) {
            if (registration.getService() == service) {
                out.add((RegisteredServiceProvider<T>) registration);
            }
        }
        // A stable sort: equal priorities keep registration order.
        out.sort(null);
        return out;
    }
}
