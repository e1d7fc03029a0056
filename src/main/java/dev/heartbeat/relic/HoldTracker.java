package dev.heartbeat.relic;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * In-memory hold time per relic.
 *
 * <p>Counters are advanced with the live relics and an online check via
 * {@link #advance(Collection, long, Predicate) advance}, restored with {@link #load}
 * and exported with {@link #snapshot}. A borne relic with no matching counter is
 * simply started fresh.
 *
 * <p>Concurrency: the mutators are synchronized on the tracker; {@link #get} and
 * {@link #snapshot} read the concurrent map without locking.
 */
public final class HoldTracker {

    private final Map<String, HoldTime> times = new ConcurrentHashMap<>();

    /** Restore persisted counters. Replaces any in-memory state. */
    public synchronized void load(Collection<HoldTime> saved) {
        // Cleared first so counters for relics missing from the saved set do not survive a reload.
        times.clear();
        for (HoldTime t : saved) {
            times.put(t.relicId(), t);
        }
    }

    /**
     * Advance every borne relic's counter by {@code deltaMillis}, respecting
     * {@link HoldTime}'s bucket routing.
     *
     * <p>A counter that no longer {@link HoldTime#matches matches} the relic's current
     * hold is discarded and {@link HoldTime#start restarted}. Counters for relics that
     * are no longer borne are dropped.
     */
    public synchronized void advance(Collection<RelicRecord> records, long deltaMillis,
                                     Predicate<UUID> holderOnline) {
        final Set<String> live = new HashSet<>();
        for (RelicRecord record : records) {
            // Unborne or holderless relics add nothing to live, so the retainAll below drops their
            // counters.
            if (record.state() != RelicState.BORNE || record.holder() == null) continue;
            live.add(record.relicId());
            // A mismatched counter is replaced by a fresh one and advanced in the same step, so
            // the first tick of a new hold is not lost.
            times.put(record.relicId(), current(record).advance(holderOnline.test(record.holder()), deltaMillis));
        }
        // Prunes counters of relics that were not in this batch or are no longer borne.
        times.keySet().retainAll(live);
    }

    /** The current hold's counter, or an empty zeroed counter when the relic isn't carried. */
    public HoldTime get(RelicRecord record) {
        if (record.state() != RelicState.BORNE || record.holder() == null) {
            // The nil UUID placeholder is returned but never stored, so reading it does not create
            // an entry.
            return new HoldTime(record.relicId(), new UUID(0L, 0L), 0L, 0L, 0L, 0L, null);
        }
        // This read is unsynchronized and stores nothing; a mismatched counter shows as a fresh
        // zero counter until the next advance replaces it.
        return current(record);
    }

    /** A relic ability was used: reset its idle bucket. */
    public synchronized void abilityUsed(RelicRecord record) {
        if (record.state() != RelicState.BORNE || record.holder() == null) return;
        times.put(record.relicId(), current(record).abilityUsed());
    }

    /** A carried sighting of the relic, for the "last seen" hint. */
    public synchronized void seen(RelicRecord record, StoredLocation location) {
        if (record.state() != RelicState.BORNE || record.holder() == null) return;
        times.put(record.relicId(), current(record).seenAt(location));
    }

    /** Snapshot of all counters, for persistence. */
    public List<HoldTime> snapshot() {
        return List.copyOf(times.values());
    }

    /** The live counter for {@code record}'s current hold, restarted if it no longer matches. */
    private HoldTime current(RelicRecord record) {
        HoldTime t = times.get(record.relicId());
        // Keyed by relic id only, so a counter from an earlier hold or holder is discarded here
        // instead of being carried over.
        return (t != null && t.matches(record)) ? t : HoldTime.start(record);
    }
}
