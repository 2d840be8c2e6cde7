/*
 * Stand-in for the Paper server: the plug-in manager. It keeps the loaded plug-ins, finds each
 * listener's @EventHandler methods and calls them for every event of their parameter's type, by
 * priority (LOWEST first, MONITOR last; registration order within one priority), skipping
 * handlers that ignore cancelled events when the event is cancelled. A handler that throws is
 * logged and the others still run, as on a real server.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Plugins implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info, long order) {}

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private long order;

    Plugins(StandInServer server) {
        this.server = server;
    }

    void add(JavaPlugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    List<JavaPlugin> all() {
        return List.copyOf(plugins.values());
    }

    @Override public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        server.guard("disabling " + plugin.getName(), () -> java.setEnabled(false));
        handlers.removeIf(h -> h.plugin == plugin);
        server.scheduler().cancelAll(plugin);
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass())
            for (Method method : type.getDeclaredMethods()) methods.add(method);
        for (Method method : methods) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            // Methods whose signature does not fit are skipped without a word, whereas Bukkit logs
            // an error for an @EventHandler method with an invalid signature.
            if (info == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], info, order++));
        }
    }

    @Override public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) if (handler.type.isInstance(event)) matching.add(handler);
        matching.sort(Comparator.<Handler>comparingInt(h -> h.info.priority().ordinal()).thenComparingLong(h -> h.order));
        for (Handler handler : matching) {
            if (handler.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException ex) {
                server.error("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                server.error("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), ex);
            }
        }
    }
}
