package dev.heartbeat;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Scheduler wrappers that work on Paper and Folia alike.
 */
public final class Schedulers {

    /** Chunk loads get a few tries before the task runs anyway. */
    private static final int CHUNK_LOAD_TRIES = 3;

    /**
     * Folia is detected by probing for one of its classes by name rather than compiling against it.
     */
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private final Plugin plugin;

    /** on/off for /hb timings, from debug.timings. */
    private volatile boolean timingsOn;

    /**
     * Per-label timing accumulators for /hb timings. Creation takes a brief lock; samples after
     * that are plain lock-free adds. Stays empty while the measurement is off.
     */
    private final Map<String, Timing> timings = new ConcurrentHashMap<>();

    /** The innermost measured block enclosing the current work: nested blocks charge their parent so totals never double-count. */
    private final ThreadLocal<String> label = new ThreadLocal<>();

    public Schedulers(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Work on the global region (the main thread on Paper). */
    public ScheduledTask global(Consumer<ScheduledTask> task) {
        return plugin.getServer().getGlobalRegionScheduler().run(plugin, track(task));
    }

    public ScheduledTask globalDelayed(Consumer<ScheduledTask> task, long delayTicks) {
        return plugin.getServer().getGlobalRegionScheduler()
                .runDelayed(plugin, track(task), Math.max(1L, delayTicks));
    }

    public ScheduledTask globalTimer(Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        return plugin.getServer().getGlobalRegionScheduler()
                .runAtFixedRate(plugin, track(task), Math.max(1L, delayTicks), periodTicks);
    }

    /** Work owned by the region of a location. */
    public ScheduledTask region(Location location, Consumer<ScheduledTask> task) {
        return plugin.getServer().getRegionScheduler().run(plugin, location, track(task));
    }

    /**
     * Work owned by a region, once its chunk is loaded. The chunk is loaded asynchronously, then
     * checked again on its region; after a few tries the task runs anyway.
     */
    public void regionLoaded(Location location, Consumer<ScheduledTask> task) {
        // The task is wrapped once here, so retries reuse the same timing label rather than
        // wrapping again.
        regionLoaded(location, track(task), CHUNK_LOAD_TRIES);
    }

    private void regionLoaded(Location location, Consumer<ScheduledTask> task, int triesLeft) {
        // Generates the chunk if needed; already loaded chunks return immediately.
        location.getWorld().getChunkAtAsync(location, true).whenComplete((chunk, error) -> {
            // A load error is only logged; the task is still scheduled and the retry check below
            // decides when it runs.
            if (error != null) {
                plugin.getLogger().log(Level.WARNING,
                        "Couldn't load the chunk at " + location, error);
            }
            plugin.getServer().getRegionScheduler().run(plugin, location, scheduled -> {
                // With three tries the chunk load is attempted up to three times; on the last try
                // the task runs even if the chunk is still unloaded.
                if (!location.isChunkLoaded() && triesLeft > 1) {
                    regionLoaded(location, task, triesLeft - 1);
                    return;
                }
                task.accept(scheduled);
            });
        });
    }

    /** Region owned by an exact chunk coordinate. */
    public ScheduledTask region(World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return plugin.getServer().getRegionScheduler().run(plugin, world, chunkX, chunkZ, track(task));
    }

    public ScheduledTask regionDelayed(World world, int chunkX, int chunkZ,
                                       Consumer<ScheduledTask> task, long delayTicks) {
        return plugin.getServer().getRegionScheduler()
                .runDelayed(plugin, world, chunkX, chunkZ, track(task), Math.max(1L, delayTicks));
    }

    /** Work owned by an entity; retired runs if the entity is gone first. */
    public ScheduledTask entity(Entity entity, Consumer<ScheduledTask> task, Runnable retired) {
        return entity.getScheduler().run(plugin, track(task), retired);
    }

    public ScheduledTask entityDelayed(Entity entity, Consumer<ScheduledTask> task,
                                       Runnable retired, long delayTicks) {
        return entity.getScheduler().runDelayed(plugin, track(task), retired, Math.max(1L, delayTicks));
    }

    /** Blocking work such as database calls. Off every region thread. */
    public ScheduledTask async(Consumer<ScheduledTask> task) {
        // Async tasks are not passed through track, so database work is never charged to a region
        // label.
        return plugin.getServer().getAsyncScheduler().runNow(plugin, task);
    }

    public ScheduledTask asyncDelayed(Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return plugin.getServer().getAsyncScheduler().runDelayed(plugin, task, delay, unit);
    }

    public ScheduledTask asyncTimer(Consumer<ScheduledTask> task, long period, TimeUnit unit) {
        return plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, task, 0, period, unit);
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    private static boolean classExists(String name) {
        try {
            // Passing false skips static initialization; only whether the class is present
            // matters.
            Class.forName(name, false, Schedulers.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Counters for one timing label.
     */
    private static final class Timing {
        final LongAdder calls = new LongAdder();
        final LongAdder nanos = new LongAdder();

        /** the label's single slowest sample */
        final LongAccumulator peak = new LongAccumulator(Math::max, 0L);
    }

    /**
     * A Timing frozen into plain numbers. Diffing two of these yields the activity between them.
     * The peak is carried over cumulatively, since a max has no meaningful diff.
     */
    public record TimingReport(long calls, long totalNanos, long peakNanos) {

        /** Activity between two cumulative reads; null means an empty baseline. */
        public TimingReport since(TimingReport earlier) {
            // Calls and total are diffed, while peak stays cumulative because a maximum can't be
            // subtracted.
            return earlier == null
                    ? this
                    : new TimingReport(calls - earlier.calls,
                            totalNanos - earlier.totalNanos, peakNanos);
        }
    }

    /** Turns timing measurement on or off. */
    public void timings(boolean on) {
        timingsOn = on;
    }

    public boolean timingsOn() {
        return timingsOn;
    }

    /** Wraps work so each run is timed under the given label. */
    public Runnable timed(String system, Runnable work) {
        return () -> time(system, work);
    }

    /**
     * Runs work under a timing label. A nested block charges its own time and subtracts it from
     * the enclosing label, so totals don't double-count.
     */
    public void time(String system, Runnable work) {
        // With timings off, work runs with no label, map entry or clock read, so the map stays
        // empty.
        if (!timingsOn) {
            work.run();
            return;
        }
        String outer = label.get();
        label.set(system);
        long start = System.nanoTime();
        try {
            work.run();
        } finally {
            long spent = System.nanoTime() - start;
            // The outer label is restored before counters update, so an exception in work still
            // leaves the thread's label correct.
            label.set(outer);
            // Example: an outer block of 10 ms holding a nested block of 4 ms records 10 ms for
            // the outer label, then loses 4 ms, leaving 6 ms of its own time and 4 ms for the
            // nested label.
            Timing timing = timings.computeIfAbsent(system, k -> new Timing());
            timing.calls.increment();
            timing.nanos.add(spent);
            timing.peak.accumulate(spent);
            if (outer != null) {
                // The parent entry is made here when the outer block hasn't finished before, so
                // its first run loses the nested time too.
                timings.computeIfAbsent(outer, k -> new Timing()).nanos.add(-spent);
            }
        }
    }

    /**
     * Cumulative report since timings were turned on.
     */
    public Map<String, TimingReport> timings() {
        // TreeMap sorts labels by name for display.
        Map<String, TimingReport> reports = new TreeMap<>();
        timings.forEach((system, timing) -> reports.put(system,
                new TimingReport(timing.calls.sum(), timing.nanos.sum(), timing.peak.get())));
        return reports;
    }

    /**
     * The cumulative report minus an earlier one: activity inside a window. Labels missing from
     * the baseline count from turn-on. LongAdder reads are not an atomic set, so a sample landing
     * mid-read leaks into one window and out of the next - an accepted wobble for a diagnostic
     * screen.
     */
    public Map<String, TimingReport> timingsSince(Map<String, TimingReport> earlier) {
        Map<String, TimingReport> window = new TreeMap<>();
        timings().forEach((system, now) ->
                window.put(system, now.since(earlier.get(system))));
        return window;
    }

    /**
     * Wraps a task so each run is charged to the label active when it was scheduled, under the
     * same nesting rules as {@link #time}. Without timings or an active label, the task is
     * returned unchanged.
     */
    private Consumer<ScheduledTask> track(
            Consumer<ScheduledTask> task) {
        // The label is read when the task is scheduled, not when it runs, so deferred work is
        // charged to the code that scheduled it.
        String system = timingsOn ? label.get() : null;
        if (system == null) {
            return task;
        }
        return scheduled -> time(system, () -> task.accept(scheduled));
    }

    /** Cancels the plugin's global and async tasks; used at onDisable. */
    public void cancelAll() {
        // Region and entity tasks are not cancelled here.
        plugin.getServer().getGlobalRegionScheduler().cancelTasks(plugin);
        plugin.getServer().getAsyncScheduler().cancelTasks(plugin);
    }
}
