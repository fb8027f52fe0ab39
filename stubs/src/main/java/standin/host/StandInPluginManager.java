// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Enables and disables plug-ins and passes events to their handlers: every handler whose
 * parameter type the event is an instance of, LOWEST to MONITOR, in registration order within a
 * priority.
 */
final class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Object listener, Method method, EventPriority priority,
            boolean ignoreCancelled) {
    }

    private final JavaPluginLoader loader;
    private final StandInScheduler scheduler;
    private final Logger log;
    /** Sorted by priority; replaced, never changed, so events may be called from any thread. */
    private volatile List<Handler> handlers = List.of();

    StandInPluginManager(final JavaPluginLoader loader, final StandInScheduler scheduler, final Logger log) {
        this.loader = loader;
        this.scheduler = scheduler;
        this.log = log;
    }

    @Override
    public synchronized void registerEvents(final Listener listener, final Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        final Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        final List<Handler> updated = new ArrayList<>(handlers);
        for (Method method : methods) {
            final EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            updated.add(new Handler(plugin, listener, method, eh.priority(), eh.ignoreCancelled()));
        }
        updated.sort(Comparator.comparing(Handler::priority));
        handlers = List.copyOf(updated);
    }

    @Override
    public void callEvent(final Event event) {
        // Unlike Paper, nothing checks which thread fires the event, and handlers are matched by
        // instanceof over one list rather than through the event class's own handler list.
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event) || !handler.plugin.isEnabled()) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException ex) {
                log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Calls onEnable; a plug-in that throws there is disabled again. */
    void enablePlugin(final JavaPlugin plugin) {
        try {
            loader.enablePlugin(plugin);
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), ex);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(final Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            loader.disablePlugin((JavaPlugin) plugin);
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        // Only tasks and handlers are dropped here; Paper's disable also unregisters the plug-in's
        // services and plugin-message channels.
        scheduler.cancelTasks(plugin);
        synchronized (this) {
            handlers = handlers.stream().filter(h -> h.plugin != plugin).toList();
        }
    }
}
