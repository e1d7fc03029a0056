package dev.heartbeat.relic;

import java.util.Objects;
import java.util.UUID;

/**
 * One row of durable relic state. Immutable; new states come from
 * {@link RelicTransitions}.
 *
 * @param holderName last-known name only; display it, don't resolve with it
 */
public record RelicRecord(
        String relicId,
        RelicState state,
        UUID holder,
        String holderName,
        StoredLocation location,
        long generation,
        Long holdStart,
        long updatedAt
) {
    /**
     * Only the id and state are required; holder, location and holdStart may be null, for example
     * on a fresh row.
     */
    public RelicRecord {
        Objects.requireNonNull(relicId, "relicId");
        Objects.requireNonNull(state, "state");
    }

    public static RelicRecord fresh(String relicId, long now) {
        // A new row starts at generation 0 with no holder, location or hold start.
        return new RelicRecord(relicId, RelicState.DORMANT, null, null, null, 0, null, now);
    }

    /** Only a BORNE relic counts as held. */
    public boolean isHeldBy(UUID player) {
        // Null-safe: a null player never matches, even when the holder is null.
        return state == RelicState.BORNE && player != null && player.equals(holder);
    }
}
