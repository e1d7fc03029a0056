// Stand-in server implementation (not Paper API): the Folia-style and Bukkit schedulers.
package standin.sched;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import standin.StandInServer;

/**
 * Global, region, entity and Bukkit tasks wait in one queue ordered by due tick and run inside
 * {@link #tick()}, on the ticking thread. Async tasks run on a thread pool; their delays are real
 * time.
 */
public final class StandInSchedulers {

    private enum Kind { GLOBAL, REGION, ENTITY, BUKKIT, ASYNC }

    /** A scheduled task of any kind. */
    private final class Task implements ScheduledTask, BukkitTask {
        final int id = ids.incrementAndGet();
        final Kind kind;
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final Entity entity;
        final Runnable retired;
        final long period;
        long due;
        long order;
        volatile boolean cancelled;
        volatile ScheduledFuture<?> future;

        Task(final Kind kind, final Plugin plugin, final Consumer<ScheduledTask> body, final Entity entity,
             final Runnable retired, final long period) {
            if (plugin == null) {
                throw new IllegalArgumentException("Plugin may not be null");
            }
            if (!plugin.isEnabled()) {
                throw new IllegalStateException("Plugin " + plugin.getName() + " is disabled; it can't schedule tasks");
            }
            this.kind = kind;
            this.plugin = plugin;
            this.body = body;
            this.entity = entity;
            this.retired = retired;
            this.period = period;
        }

        @Override
        public Plugin getOwningPlugin() {
            return plugin;
        }

        @Override
        public Plugin getOwner() {
            return plugin;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
            final ScheduledFuture<?> timer = future;
            if (timer != null) {
                timer.cancel(false);
            }
            asyncTasks.remove(this);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        void run() {
            try {
                body.accept(this);
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName()
                        + " generated an exception", e);
            }
        }
    }

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.due).thenComparingLong(t -> t.order));
    private long tick;
    private long order;
    private final Set<Task> asyncTasks = ConcurrentHashMap.newKeySet();
    private final Object asyncLock = new Object();
    /** Async runs queued or running. */
    private int asyncBusy;
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("Async Task"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Async Timer"));

    private final GlobalRegionScheduler global = new GlobalRegionScheduler() {
        @Override
        public ScheduledTask run(final Plugin plugin, final Consumer<ScheduledTask> task) {
            return queue(new Task(Kind.GLOBAL, plugin, task, null, null, 0), 1);
        }

        @Override
        public ScheduledTask runDelayed(final Plugin plugin, final Consumer<ScheduledTask> task, final long delayTicks) {
            return queue(new Task(Kind.GLOBAL, plugin, task, null, null, 0), delayTicks);
        }

        @Override
        public ScheduledTask runAtFixedRate(final Plugin plugin, final Consumer<ScheduledTask> task,
                                           final long initialDelayTicks, final long periodTicks) {
            return queue(new Task(Kind.GLOBAL, plugin, task, null, null, positive(periodTicks, "Period ticks")),
                    initialDelayTicks);
        }

        @Override
        public void cancelTasks(final Plugin plugin) {
            cancel(plugin, Kind.GLOBAL);
        }
    };

    private final RegionScheduler region = new RegionScheduler() {
        @Override
        public ScheduledTask run(final Plugin plugin, final Location location, final Consumer<ScheduledTask> task) {
            return queue(new Task(Kind.REGION, plugin, task, null, null, 0), 1);
        }

        @Override
        public ScheduledTask run(final Plugin plugin, final World world, final int chunkX, final int chunkZ,
                                 final Consumer<ScheduledTask> task) {
            return queue(new Task(Kind.REGION, plugin, task, null, null, 0), 1);
        }

        @Override
        public ScheduledTask runDelayed(final Plugin plugin, final World world, final int chunkX, final int chunkZ,
                                        final Consumer<ScheduledTask> task, final long delayTicks) {
            return queue(new Task(Kind.REGION, plugin, task, null, null, 0), delayTicks);
        }
    };

    private final AsyncScheduler async = new AsyncScheduler() {
        @Override
        public ScheduledTask runNow(final Plugin plugin, final Consumer<ScheduledTask> task) {
            final Task scheduled = new Task(Kind.ASYNC, plugin, task, null, null, 0);
            asyncTasks.add(scheduled);
            submit(scheduled);
            return scheduled;
        }

        @Override
        public ScheduledTask runDelayed(final Plugin plugin, final Consumer<ScheduledTask> task, final long delay,
                                        final TimeUnit unit) {
            final Task scheduled = new Task(Kind.ASYNC, plugin, task, null, null, 0);
            asyncTasks.add(scheduled);
            if (delay <= 0) {
                submit(scheduled);
            } else {
                scheduled.future = timer.schedule(() -> submit(scheduled), delay, unit);
            }
            return scheduled;
        }

        @Override
        public ScheduledTask runAtFixedRate(final Plugin plugin, final Consumer<ScheduledTask> task,
                                            final long initialDelay, final long period, final TimeUnit unit) {
            final Task scheduled = new Task(Kind.ASYNC, plugin, task, null, null, positive(period, "Period"));
            asyncTasks.add(scheduled);
            long first = initialDelay;
            if (initialDelay <= 0) {
                // Due now: counts for awaitAsync() at once.
                submit(scheduled);
                first = period;
            }
            scheduled.future = timer.scheduleAtFixedRate(() -> submit(scheduled), first, period, unit);
            return scheduled;
        }

        @Override
        public void cancelTasks(final Plugin plugin) {
            cancel(plugin, Kind.ASYNC);
        }
    };

    private final BukkitScheduler bukkit = new BukkitScheduler() {
        @Override
        public BukkitTask runTask(final Plugin plugin, final Runnable task) {
            return queue(new Task(Kind.BUKKIT, plugin, t -> task.run(), null, null, 0), 1);
        }

        @Override
        public void cancelTasks(final Plugin plugin) {
            cancel(plugin, Kind.BUKKIT);
        }
    };

    public StandInSchedulers(final StandInServer server) {
        this.server = server;
    }

    public GlobalRegionScheduler global() {
        return global;
    }

    public RegionScheduler region() {
        return region;
    }

    public AsyncScheduler async() {
        return async;
    }

    public BukkitScheduler bukkit() {
        return bukkit;
    }

    /** The scheduler of one entity. */
    public EntityScheduler entity(final Entity entity) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(final Plugin plugin, final Consumer<ScheduledTask> task, final Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(final Plugin plugin, final Consumer<ScheduledTask> task,
                                            final Runnable retired, final long delayTicks) {
                if (retired(entity)) {
                    return null;
                }
                return queue(new Task(Kind.ENTITY, plugin, task, entity, retired, 0), delayTicks);
            }
        };
    }

    /** An entity's scheduler retires when it is removed; a player's only when it goes offline (not on death). */
    private static boolean retired(final Entity entity) {
        return entity instanceof org.bukkit.entity.Player player ? !player.isOnline() : !entity.isValid();
    }

    /** Runs the tick tasks due by the next tick; tasks they schedule run on later ticks. */
    public void tick() {
        final long now;
        synchronized (queue) {
            now = ++tick;
        }
        while (true) {
            final Task task;
            synchronized (queue) {
                task = queue.peek();
                if (task == null || task.due > now) {
                    return;
                }
                queue.poll();
            }
            if (task.cancelled) {
                continue;
            }
            if (task.entity != null && retired(task.entity)) {
                task.cancelled = true;
                if (task.retired != null) {
                    try {
                        task.retired.run();
                    } catch (Throwable e) {
                        server.getLogger().log(Level.WARNING, "Retired callback of task #" + task.id + " for "
                                + task.plugin.getName() + " generated an exception", e);
                    }
                }
                continue;
            }
            task.run();
            if (task.period > 0 && !task.cancelled) {
                synchronized (queue) {
                    task.due = now + task.period;
                    task.order = ++order;
                    queue.add(task);
                }
            }
        }
    }

    /** Waits until no async task is queued or running (tasks whose delay has not passed don't count). */
    public void awaitAsync() {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        synchronized (asyncLock) {
            while (asyncBusy > 0) {
                final long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    throw new IllegalStateException("Async tasks still running after 60 s");
                }
                try {
                    asyncLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Cancels every task of the plug-in (done when it is disabled). */
    public void cancelAll(final Plugin plugin) {
        for (final Kind kind : Kind.values()) {
            cancel(plugin, kind);
        }
    }

    /** Cancels all tasks; async runs in progress may finish (up to 10 s). */
    public void shutdown() {
        final List<Task> all;
        synchronized (queue) {
            all = new ArrayList<>(queue);
            queue.clear();
        }
        all.addAll(asyncTasks);
        all.forEach(Task::cancel);
        timer.shutdownNow();
        pool.shutdown();
        try {
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
                server.getLogger().warning("Async tasks still running at shutdown");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Task queue(final Task task, final long delayTicks) {
        positive(delayTicks, "Delay ticks");
        synchronized (queue) {
            task.due = tick + delayTicks;
            task.order = ++order;
            queue.add(task);
        }
        return task;
    }

    private void submit(final Task task) {
        if (task.cancelled) {
            return;
        }
        synchronized (asyncLock) {
            asyncBusy++;
        }
        try {
            pool.execute(() -> {
                try {
                    if (!task.cancelled) {
                        task.run();
                    }
                } finally {
                    if (task.period <= 0) {
                        asyncTasks.remove(task);
                    }
                    synchronized (asyncLock) {
                        asyncBusy--;
                        asyncLock.notifyAll();
                    }
                }
            });
        } catch (RuntimeException e) {
            // The pool is shut down.
            synchronized (asyncLock) {
                asyncBusy--;
                asyncLock.notifyAll();
            }
        }
    }

    private void cancel(final Plugin plugin, final Kind kind) {
        final List<Task> hit = new ArrayList<>();
        synchronized (queue) {
            queue.stream().filter(t -> t.plugin == plugin && t.kind == kind).forEach(hit::add);
        }
        asyncTasks.stream().filter(t -> t.plugin == plugin && t.kind == kind).forEach(hit::add);
        hit.forEach(Task::cancel);
    }

    private static long positive(final long value, final String what) {
        if (value < 1) {
            throw new IllegalArgumentException(what + " may not be <= 0");
        }
        return value;
    }

    private static ThreadFactory daemon(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            final Thread thread = new Thread(runnable, name + " #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
