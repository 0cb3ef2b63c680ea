// Stand-in for the ShadowEssentials hub's core object (what the plug-in's core() returns): suite() and
// service(Class), as ShadowQuests's SuiteBridge and NpcBridge reflect them.
package standin.plugins.essentials;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.api.suite.SuiteRegistry;

/** The suite registry, and the services of the hub's modules by type. */
public final class HubCore {

    private final SuiteRegistry suite = new SuiteRegistry();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public SuiteRegistry suite() {
        return suite;
    }

    /** The service of a module, empty when that module is off. */
    public <T> Optional<T> service(Class<T> type) {
        return Optional.ofNullable(type.cast(services.get(type)));
    }

    /** Stand-in: switches a module's service on (or off, with null). */
    public <T> void setService(Class<T> type, T service) {
        if (service == null) {
            services.remove(type);
        } else {
            services.put(type, service);
        }
    }
}
