package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Stand-in for the Paper server, not its API: enables and disables plugins, and calls their event handlers. */
public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();

    public void enablePlugin(Plugin plugin) {
        if (enabled.add(plugin)) plugin.onEnable();
    }

    /** Calls onDisable once, and drops the plugin's listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        plugin.onDisable();
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Finds the listener's @EventHandler methods, each called with every event of its parameter's type. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(),
                        e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }
}
