package dev.heartbeat.ability;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers when each player was last in combat; a hit counts as "first"
 * only when no combat is on record or the last one is at least the reset
 * window old.
 */
public final class FightGuard {

    private final Map<UUID, Long> lastCombat = new ConcurrentHashMap<>();

    /**
     * Records the combat instant and reports whether it started a fresh
     * fight — no previous combat on record, or one older than the window.
     */
    public boolean firstHit(UUID player, long now, long resetMillis) {
        Long last = lastCombat.put(player, now);
        // For example, with a 10000 ms window, hits at 0 and 9999 form one fight, while a hit at
        // 10000 starts a new one; every call refreshes the timestamp.
        return last == null || now - last >= resetMillis;
    }

    /** Records combat for the player, keeping the current fight alive. */
    public void combat(UUID player, long now) {
        // Refreshes the timestamp without reporting, pushing the reset window forward.
        lastCombat.put(player, now);
    }

    /** Drops a player's record. */
    public void forget(UUID player) {
        lastCombat.remove(player);
    }
}
