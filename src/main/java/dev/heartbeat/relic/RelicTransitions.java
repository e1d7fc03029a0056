package dev.heartbeat.relic;

import java.util.Objects;
import java.util.UUID;

/**
 * The relic state machine. Each transition takes the current record plus the new holder/place
 * and returns the updated record; validation is built in — an impossible transition throws.
 *
 * <p>Every transition except drifting increments {@code generation}, which is what invalidates
 * every copy still in the world.
 *
 * <p>Pure: no I/O, no clock reads — callers pass the timestamp ({@code updatedAt}). This is what
 * makes the rules testable without a server.
 */
public final class RelicTransitions {
    /**
     * Static helpers only; never instantiated.
     */
    private RelicTransitions() {
    }

    /** Unclaimed → borne. */
    public static RelicRecord claim(RelicRecord r, UUID holder, String holderName, long now) {
        // Only unclaimed is accepted here, even though check in borne also allows other states;
        // give is the path for those.
        if (r.state() != RelicState.UNCLAIMED) {
            throw new IllegalStateException(r.relicId() + " is " + r.state() + ", only unclaimed relics can be claimed");
        }
        return borne(r, holder, holderName, now);
    }

    /** Any state that may become borne → borne, new generation. */
    public static RelicRecord give(RelicRecord r, UUID holder, String holderName, long now) {
        return borne(r, holder, holderName, now);
    }

    /**
     * Borne → borne, same holder, new generation, same holdStart. The old copy dies.
     */
    public static RelicRecord reissue(RelicRecord r, long now) {
        if (r.state() != RelicState.BORNE) {
            throw new IllegalStateException(r.relicId() + " is " + r.state() + ", only borne relics can be reissued");
        }
        // The location is cleared because a borne relic is placed by its holder, not by a spot;
        // holdStart is copied as is.
        return new RelicRecord(r.relicId(), RelicState.BORNE, r.holder(), r.holderName(),
                null, r.generation() + 1, r.holdStart(), now);
    }

    /**
     * → unclaimed at the given location, new generation.
     */
    public static RelicRecord unclaimed(RelicRecord r, StoredLocation location, long now) {
        Objects.requireNonNull(location, "location");
        check(r, RelicState.UNCLAIMED);
        // Holder, name and holdStart are cleared, so a later borne transition always starts a
        // fresh holdStart.
        return new RelicRecord(r.relicId(), RelicState.UNCLAIMED, null, null,
                location, r.generation() + 1, null, now);
    }

    /**
     * The lost item was seen in the world: unclaimed → unclaimed with a refreshed location. The
     * generation does NOT increment — this is not a possession change, so any copy in sight
     * stays valid.
     */
    public static RelicRecord drifted(RelicRecord r, StoredLocation location, long now) {
        Objects.requireNonNull(location, "location");
        if (r.state() != RelicState.UNCLAIMED) {
            throw new IllegalStateException(r.relicId() + " is " + r.state() + ", only unclaimed relics drift");
        }
        // Only the location and updatedAt change; keeping the generation is what lets the item seen
        // on the ground remain the live copy.
        return new RelicRecord(r.relicId(), RelicState.UNCLAIMED, null, null,
                location, r.generation(), null, now);
    }

    /** → dormant, new generation. When this applies is the caller's policy. */
    public static RelicRecord dormant(RelicRecord r, long now) {
        check(r, RelicState.DORMANT);
        return new RelicRecord(r.relicId(), RelicState.DORMANT, null, null, null, r.generation() + 1, null, now);
    }

    /** → dark, new generation. The record itself stays. */
    public static RelicRecord dark(RelicRecord r, long now) {
        check(r, RelicState.DARK);
        return new RelicRecord(r.relicId(), RelicState.DARK, null, null, null, r.generation() + 1, null, now);
    }

    private static RelicRecord borne(RelicRecord r, UUID holder, String holderName, long now) {
        Objects.requireNonNull(holder, "holder");
        check(r, RelicState.BORNE);
        // Same holder keeps the original holdStart; a new holder starts a fresh one.
        Long holdStart = r.isHeldBy(holder) ? r.holdStart() : Long.valueOf(now);
        return new RelicRecord(r.relicId(), RelicState.BORNE, holder, holderName,
                null, r.generation() + 1, holdStart, now);
    }

    private static void check(RelicRecord r, RelicState next) {
        // The allowed moves live in RelicState.canBecome; every transition except claim, reissue
        // and drifted goes through this single rule.
        if (!r.state().canBecome(next)) {
            throw new IllegalStateException(
                    r.relicId() + " can't go from " + r.state() + " to " + next);
        }
    }
}
