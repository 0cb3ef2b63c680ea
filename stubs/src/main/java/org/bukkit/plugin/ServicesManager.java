// Stand-in for Paper's API: org.bukkit.plugin.ServicesManager.
package org.bukkit.plugin;

import java.util.Collection;
import java.util.List;

/** Services plug-ins offer each other, by interface. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    void unregister(Class<?> service, Object provider);

    void unregister(Object provider);

    /** The highest-priority provider, or null. */
    <T> T load(Class<T> service);

    /** The highest-priority registration, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin);

    /** All registrations of the service, highest priority first. */
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);

    boolean isProvidedFor(Class<?> service);
}
