package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.Schedulers;

import java.util.Locale;
import java.util.Map;

/**
 * Logs what each tick's work costs, once a minute, while {@code debug.timings} is on.
 */
public final class TimingsLog {

    /** How often a report is written. */
    private static final int REPORT_SECONDS = 60;

    /**
     * The nominal rate; a lagging server makes real minutes longer than the 1200 ticks assumed.
     */
    private static final int TICKS_PER_SECOND = 20;

    private final HeartbeatPlugin plugin;

    /** The totals at the last report, so the next one covers only the minute since. */
    private Map<String, Schedulers.TimingReport> previous = Map.of();

    public TimingsLog(HeartbeatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts the periodic report. Nothing is logged while {@link Schedulers#timingsOn()} is off.
     */
    public void start() {
        // Once a minute, the first one a minute in.
        long period = REPORT_SECONDS * TICKS_PER_SECOND;
        // The timer keeps running while timings are off; it simply returns until they are switched
        // on.
        plugin.schedulers().globalTimer(task -> {
            if (!plugin.schedulers().timingsOn()) {
                return;
            }
            // Taken before timingsSince so the next report starts from this snapshot.
            Map<String, Schedulers.TimingReport> now = plugin.schedulers().timings();
            // Averages over a full 1200 ticks even if fewer actually ran.
            log(plugin.schedulers().timingsSince(previous), period);
            previous = now;
        }, period, period);
    }

    private void log(Map<String, Schedulers.TimingReport> reports, long ticks) {
        if (reports.isEmpty()) {
            return;
        }
        double total = 0.0;
        StringBuilder lines =
                new StringBuilder("Timings for the last ").append(REPORT_SECONDS).append(" s (debug.timings):");
        for (Map.Entry<String, Schedulers.TimingReport> entry : reports.entrySet()) {
            Schedulers.TimingReport report = entry.getValue();
            // E.g. 600,000,000 ns over 1200 ticks is 0.5 ms per tick.
            double perTick = msPerTick(report.totalNanos(), ticks);
            total += perTick;
            lines.append(String.format(
                    Locale.ROOT,
                    "%n  %-20s %8.4f ms/tick   peak %7.3f ms (since start)   %6d runs",
                    entry.getKey(),
                    perTick,
                    report.peakNanos() / 1_000_000.0,
                    report.calls()));
        }
        // The sum of the per-task averages, not a measured total.
        lines.append(String.format(Locale.ROOT, "%n  %-20s %8.4f ms/tick", "total", total));
        plugin.getLogger().info(lines.toString());
    }

    /** Milliseconds of work per tick, averaged over {@code ticks}. 0 for no ticks. */
    public static double msPerTick(long nanos, long ticks) {
        return ticks <= 0 ? 0.0 : nanos / 1_000_000.0 / ticks;
    }
}
