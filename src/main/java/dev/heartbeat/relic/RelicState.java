package dev.heartbeat.relic;

/**
 * Where a single relic is in its lifecycle.
 */
public enum RelicState {
    DORMANT,
    /** Lying somewhere, waiting to be claimed. */
    UNCLAIMED,
    /** Held by a player. */
    BORNE,
    DARK;

    /**
     * Whether this state may move to {@code next}. Only a BORNE relic may go DARK.
     */
    public boolean canBecome(RelicState next) {
        return switch (this) {
            // A relic that isn't held can move anywhere except DARK.
            case DORMANT, UNCLAIMED -> next != DARK;
            case BORNE -> true;
            // DARK can't move to DARK again; every other move is allowed.
            case DARK -> next != DARK;
        };
    }
}
