// Stand-in Paper host, not Paper itself: only what the plug-in needs to run.
package standin.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks wait for their tick and run on whichever thread calls {@link #tick()}; async tasks
 * run at once on a pool of daemon threads.
 */
final class StandInScheduler implements BukkitScheduler {

    private final Logger log;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncBusy = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r, "Async Task");
        thread.setDaemon(true);
        return thread;
    });
    /** Sync tasks not yet due; guarded by itself, as is currentTick. */
    private final List<Task> pending = new ArrayList<>();
    private long currentTick;

    StandInScheduler(final Logger log) {
        this.log = log;
    }

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    /** A period of 0 means every tick, a negative one no repeat. */
    @Override
    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delay, final long period) {
        final Task t = new Task(plugin, task, period == 0 ? 1 : period);
        synchronized (pending) {
            t.nextRun = currentTick + Math.max(0, delay);
            pending.add(t);
        }
        return t;
    }

    @Override
    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        final Task t = new Task(plugin, task, -1);
        asyncBusy.incrementAndGet();
        pool.execute(() -> {
            try {
                if (!t.cancelled) t.run();
            } finally {
                asyncBusy.decrementAndGet();
            }
        });
        return t;
    }

    private void cancelTask(final int taskId) {
        synchronized (pending) {
            pending.removeIf(t -> {
                if (t.id == taskId) t.cancelled = true;
                return t.cancelled;
            });
        }
    }

    void cancelTasks(final Plugin plugin) {
        synchronized (pending) {
            pending.removeIf(t -> {
                if (t.plugin == plugin) t.cancelled = true;
                return t.cancelled;
            });
        }
    }

    /** Advances one tick and runs the sync tasks due by then; those they schedule wait for the next. */
    void tick() {
        final List<Task> due = new ArrayList<>();
        final long now;
        synchronized (pending) {
            now = ++currentTick;
            pending.removeIf(t -> t.nextRun <= now && due.add(t));
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            t.run();
            if (t.period > 0 && !t.cancelled) {
                synchronized (pending) {
                    t.nextRun = now + t.period;
                    pending.add(t);
                }
            }
        }
    }

    /** No async task runs and no one-shot sync task waits; repeating tasks do not count. */
    boolean idle() {
        if (asyncBusy.get() > 0) return false;
        synchronized (pending) {
            return pending.stream().allMatch(t -> t.period > 0);
        }
    }

    void shutdown() {
        synchronized (pending) {
            pending.forEach(t -> t.cancelled = true);
            pending.clear();
        }
        pool.shutdownNow();
        try {
            // Interrupted tasks get a moment to finish, so what they log comes before the stop.
            pool.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements BukkitTask {

        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(final Plugin plugin, final Runnable runnable, final long period) {
            if (!plugin.isEnabled()) {
                throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
            }
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable ex) {
                log.log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName()
                        + " generated an exception", ex);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
            cancelled = true;
        }
    }
}
