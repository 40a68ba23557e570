// Stand-in for the Paper 1.21 server API, which no reachable registry serves; written from the plug-in's calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();

    /** Registers the listener's public @EventHandler methods, kept sorted by priority. */
    public void registerEvents(final Listener listener, final Plugin plugin) {
        for (final Method method : listener.getClass().getMethods()) {
            final EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation.priority()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void callEvent(final Event event) {
        // A copy, since a handler may fire events or register listeners of its own.
        for (final Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (final InvocationTargetException exception) {
                throw new IllegalStateException("Could not pass event to " + handler.plugin().getName(),
                        exception.getCause());
            } catch (final IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** Calls onDisable and drops the plug-in's listeners. */
    public void disablePlugin(final Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** The default is plugin.yml's word for the node: true, false, op or not op. */
    public void addPermission(final String node, final Object defaultValue) {
        permissionDefaults.put(node, defaultValue);
    }

    public boolean hasDefaultPermission(final String node, final boolean op) {
        return switch (String.valueOf(permissionDefaults.get(node))) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }
}
