package dev.heartbeat.ability;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Optional;

/**
 * Time-stamped values kept for a limited window, for looking up what something was a while ago.
 */
public final class RewindHistory<T> {

    private record Snapshot<T>(long at, T value) {}

    private final Deque<Snapshot<T>> snapshots = new ArrayDeque<>();

    /** Adds a value and forgets snapshots no longer needed to cover the last {@code keepMillis}. */
    public void record(long now, T value, long keepMillis) {
        this.snapshots.addLast(new Snapshot<>(now, value));
        long windowStart = now - keepMillis;
        // Keep the last snapshot at or before the window start, so the whole window stays covered.
        while (this.snapshots.size() > 1) {
            Iterator<Snapshot<T>> it = this.snapshots.iterator();
            it.next();
            if (it.next().at() > windowStart) {
                break;
            }
            this.snapshots.removeFirst();
        }
    }

    /**
     * The newest value recorded at or before {@code time}, or the oldest one if none is that old.
     * Empty only when nothing has been recorded.
     */
    public Optional<T> at(long time) {
        Snapshot<T> found = null;
        for (Snapshot<T> snapshot : this.snapshots) {
            // The oldest snapshot is taken first as a fallback, then replaced by each newer one
            // not after time.
            if (found == null || snapshot.at() <= time) {
                found = snapshot;
            }
            // The snapshots are in time order, so nothing newer can match once one reaches time.
            if (snapshot.at() >= time) {
                break;
            }
        }
        return found == null ? Optional.empty() : Optional.of(found.value());
    }

    public void clear() {
        this.snapshots.clear();
    }

    public boolean isEmpty() {
        return this.snapshots.isEmpty();
    }
}
