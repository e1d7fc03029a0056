package dev.heartbeat.relic;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable per-relic carry counters.
 *
 * <p>Time is bucketed into {@code heldMillis} and {@code idleMillis} while the holder
 * is online and {@code offlineMillis} while they are not. Pure and Bukkit-free.
 *
 * <p>A counter is scoped to one <em>continuous</em> hold, identified by
 * ({@code holder}, {@code holdStart}): {@link #matches(RelicRecord)} is how the tracker
 * detects the start of a new hold and discards the old run.
 *
 * <p><b>Idle rule:</b> an online bearer accrues to both {@code heldMillis} and
 * {@code idleMillis}; any relic-ability use zeros the idle bucket
 * ({@link #abilityUsed()}). Offline time accrues to {@code offlineMillis} instead and
 * that bucket is cleared once the holder is back online.
 *
 * @param relicId       the relic this tracks
 * @param holder        the carrier this counter is scoped to (nil-uuid for an unheld relic)
 * @param holdStart     when the current hold began (0 if unknown)
 * @param heldMillis    time held online during this hold
 * @param idleMillis    time held online without using a relic ability (zeroed on use)
 * @param offlineMillis length of the holder's current offline stretch
 * @param lastSeen      where the relic was last witnessed carried, or {@code null} if never seen
 */
public record HoldTime(String relicId, UUID holder, long holdStart, long heldMillis,
                       long idleMillis, long offlineMillis, StoredLocation lastSeen) {

    public HoldTime {
        Objects.requireNonNull(relicId, "relicId");
        Objects.requireNonNull(holder, "holder");
    }

    /** A fresh counter for a just-started hold of {@code record} (all accruals zero). */
    public static HoldTime start(RelicRecord record) {
        // The hold start is normalised to 0 when unknown, so a later matches() against the same
        // record still agrees.
        return new HoldTime(record.relicId(), record.holder(), holdStartOf(record), 0L, 0L, 0L, null);
    }

    /**
     * True when this counter belongs to {@code record}'s <em>current</em> hold: the relic
     * is borne by the same player with the same hold start. A counter that no longer
     * {@code matches} must be discarded and {@link #start restarted}.
     */
    public boolean matches(RelicRecord record) {
        // An unknown hold start compares as 0 on both sides, so counters for such holds match only
        // by holder.
        return record.state() == RelicState.BORNE
                && holder.equals(record.holder())
                && holdStart == holdStartOf(record);
    }

    /**
     * Accrue {@code deltaMillis} onto the bucket the holder is in: {@code heldMillis} +
     * {@code idleMillis} while {@code holderOnline} (clearing {@code offlineMillis}),
     * {@code offlineMillis} while they are not.
     */
    public HoldTime advance(boolean holderOnline, long deltaMillis) {
        // Online accrual clears offlineMillis, so it measures only the current offline stretch.
        // Held and idle grow together: after 5 minutes online with no ability use, both rise by
        // 300000.
        return holderOnline
                ? new HoldTime(relicId, holder, holdStart,
                        heldMillis + deltaMillis, idleMillis + deltaMillis, 0L, lastSeen)
                : new HoldTime(relicId, holder, holdStart,
                        heldMillis, idleMillis, offlineMillis + deltaMillis, lastSeen);
    }

    /** Reset the idle bucket on a relic-ability use. */
    public HoldTime abilityUsed() {
        // Only idle time resets; total held time keeps growing across ability uses.
        return new HoldTime(relicId, holder, holdStart, heldMillis, 0L, offlineMillis, lastSeen);
    }

    /** Record a fresh sighting of the carried relic at {@code location}. */
    public HoldTime seenAt(StoredLocation location) {
        return new HoldTime(relicId, holder, holdStart, heldMillis, idleMillis, offlineMillis, location);
    }

    private static long holdStartOf(RelicRecord record) {
        return record.holdStart() == null ? 0L : record.holdStart();
    }
}
