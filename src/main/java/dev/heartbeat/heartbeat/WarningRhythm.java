package dev.heartbeat.heartbeat;

import java.util.ArrayList;
import java.util.List;

/** Deterministic warning cadence, kept apart from Bukkit scheduling. */
public final class WarningRhythm {

    /** A warning pulse's tick and completed fraction of the window. */
    public record Pulse(int tick, double progress) {}

    private WarningRhythm() {
    }

    /**
     * Each pulse is followed by the interval that is current when it begins, moving linearly
     * from the start interval to the end interval across the window.
     */
    public static List<Pulse> pulses(int windowTicks, int startInterval, int endInterval) {
        List<Pulse> pulses = new ArrayList<>();
        // Intervals below 1 are raised to 1, so the loop always advances and a zero or negative
        // config value can't stall it.
        int start = Math.max(1, startInterval);
        int end = Math.max(1, endInterval);
        double progress = 0.0;
        // The step is rounded from the interval at the previous pulse's progress. Example: window
        // 100, start 20, end 4 gives pulses at 0, 20 (progress 0.2), then a step of round(20 -
        // 16*0.2) = 17 lands the next at 37.
        for (int tick = 0; tick < windowTicks; tick += Math.max(1, (int) Math.round(start + (end - start) * progress))) {
            // Progress is the tick's fraction of the window, so the first pulse is always at 0.0
            // and every pulse stays below 1.0. A window of 0 or less yields an empty list.
            progress = (double) tick / windowTicks;
            pulses.add(new Pulse(tick, progress));
        }
        return pulses;
    }
}
