// Part of the stand-in server (not Paper's API): plug-ins and event dispatch.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The loaded plug-ins, and every listener registration, kept as Bukkit keeps them: per handler list.
 * A registration for an event class joins the HandlerList that class (or its nearest superclass
 * declaring a static getHandlerList()) exposes; a fired event reaches the registrations of the list
 * its getHandlers() returns, LOWEST to MONITOR (registration order within a priority). Handlers
 * from @EventHandler methods only receive instances of their parameter type; an EventExecutor
 * given to registerEvent receives every event of its list. A failing handler is logged and the
 * others still run.
 */
public final class StandInPluginManager implements PluginManager {

    /** One handler: what it listens to, for whom, and how to call it. */
    private record Registration(HandlerList handlers, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    /** Per handler list (by identity), sorted by priority. */
    private final Map<HandlerList, List<Registration>> byList = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        if (getPlugin(plugin.getName()) != null) {
            throw new IllegalArgumentException("Ambiguous plugin name '" + plugin.getName() + "'");
        }
        plugins.add(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        // The cast accepts only a JavaPlugin and throws ClassCastException for any other Plugin.
        // Bukkit instead passes the plug-in to the loader that its getPluginLoader() returns.
        server.enable((JavaPlugin) plugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        server.disable(plugin);
    }

    @Override
    public void callEvent(Event event) {
        // Neither the calling thread nor the handler's plug-in is checked here. Bukkit throws
        // IllegalStateException when an asynchronous event is fired from the main thread, or a
        // synchronous one from another thread. Bukkit also skips registrations whose plug-in is
        // disabled. This stub runs every registration of the list on whatever thread calls it.
        for (Registration registration : byList.getOrDefault(event.getHandlers(), List.of())) {
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (Throwable thrown) {
                Throwable cause = thrown instanceof EventException && thrown.getCause() != null
                        ? thrown.getCause() : thrown;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.plugin().getDescription().getFullName(), cause);
            }
        }
    }

    /** The handler list of the class, or of its nearest superclass that declares getHandlerList(). */
    private static HandlerList handlerListOf(Class<? extends Event> eventClass) {
        for (Class<?> type = eventClass; type != null && type != Event.class; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException notHere) {
                // look in the superclass
            } catch (ReflectiveOperationException | ClassCastException broken) {
                throw new IllegalPluginAccessException("Cannot read the handler list of " + type.getName() + ": "
                        + broken);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        checkEnabled(listener, plugin);
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString()
                        + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            HandlerList handlers = handlerListOf(eventClass);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            add(new Registration(handlers, listener, handler.priority(), executor, plugin,
                    handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (event == null || priority == null || executor == null) {
            throw new IllegalArgumentException("Event class, priority and executor may not be null");
        }
        checkEnabled(listener, plugin);
        add(new Registration(handlerListOf(event), listener, priority, executor, plugin, ignoreCancelled));
    }

    private void checkEnabled(Listener listener, Plugin plugin) {
        if (listener == null || plugin == null) {
            throw new IllegalArgumentException("Listener and plugin may not be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
    }

    /**
     * Registrations live only in byList, keyed by the HandlerList object, and are never added to
     * that HandlerList. In Bukkit, registerEvent stores them in the HandlerList itself. callEvent
     * here reads only this map, so a registration goes away only through unregister or
     * unregisterAll of this class.
     */
    private void add(Registration registration) {
        synchronized (byList) {
            List<Registration> list = byList.computeIfAbsent(registration.handlers(),
                    handlers -> new CopyOnWriteArrayList<>());
            int at = list.size();
            while (at > 0 && list.get(at - 1).priority().ordinal() > registration.priority().ordinal()) {
                at--;
            }
            list.add(at, registration);
        }
    }

    /** Removes the listener from every event (HandlerList.unregisterAll(Listener)). */
    public void unregister(Listener listener) {
        synchronized (byList) {
            for (List<Registration> list : byList.values()) {
                list.removeIf(registration -> registration.listener() == listener);
            }
        }
    }

    /** Removes every listener of the plug-in. */
    public void unregisterAll(Plugin plugin) {
        synchronized (byList) {
            for (List<Registration> list : byList.values()) {
                list.removeIf(registration -> registration.plugin() == plugin);
            }
        }
    }
}
