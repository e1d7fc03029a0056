package dev.heartbeat.ability;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory relic cooldowns, kept per relic id as the timestamp at which
 * the relic becomes ready again.
 */
public final class Cooldowns {

    private final Map<String, Long> readyAt = new ConcurrentHashMap<>();

    /** Milliseconds until the relic is usable again; {@code 0} means ready. */
    public long remaining(String relicId, long now) {
        Long ready = readyAt.get(relicId);
        // A passed deadline reads as 0 even before justFinished removes the entry.
        return ready == null ? 0L : Math.max(0L, ready - now);
    }

    /** Start (or restart) a cooldown. Non-positive duration clears it. */
    public void start(String relicId, long now, long millis) {
        if (millis <= 0L) {
            readyAt.remove(relicId);
        } else {
            // For example, now 10000 and millis 5000 store 15000, so remaining at 12000 returns
            // 3000.
            readyAt.put(relicId, now + millis);
        }
    }

    public void clear(String relicId) {
        readyAt.remove(relicId);
    }

    /**
     * Clears an entry whose deadline has passed and reports whether this call
     * was the one that cleared it — so the caller can announce a recharge
     * exactly once.
     */
    public boolean justFinished(String relicId, long now) {
        Long ready = readyAt.get(relicId);
        // The value-matched remove fails if another caller cleared or restarted the entry in
        // between, so only one caller sees true.
        return ready != null && now >= ready && readyAt.remove(relicId, ready);
    }
}
