package dev.heartbeat.relic;

import dev.heartbeat.awakening.Awakening;

import java.util.UUID;

/**
 * Pure decision logic for the relic generation counter.
 *
 * <p>Every legitimate relic carries its current generation. When one is found
 * <em>somewhere</em> (a player, a container, on the ground) its generation is
 * checked against the authoritative {@link RelicRecord}. An item with an older
 * generation than the record is a <em>stale copy</em>; one with a newer
 * generation is a <em>forged copy</em>; one that matches by generation yet is
 * somewhere its record doesn't account for is <em>misplaced</em>. The kinds are
 * reported separately so the alert tells staff what they're actually looking at.
 * All of it is pure and Bukkit-free.
 */
public final class GenerationCheck {

    /** Maximum squared distance (blocks²) between an item and its claimed container. */
    static final double CONTAINER_TOLERANCE_SQUARED = 4.0;

    /** The outcome of checking a relic item's generation against the record. */
    public enum Verdict {
        /** The item matches the live record; it may stay. */
        VALID,
        /** The item may be claimed by the player holding it. */
        CLAIMABLE,
        /** Carries an older generation than the live one. */
        STALE,
        /** Carries a newer generation than the live one, or claims a map that doesn't exist. */
        FORGED,
        /** The generation matches but it is not where the record says it should be. */
        MISPLACED,
        /** A <em>map</em> copy whose relic is no longer dark or has moved on to a newer generation. */
        EXPIRED;

        /** Whether this verdict means the item must be removed. */
        public boolean isCopy() {
            // VALID and CLAIMABLE are the only verdicts that let an item stay.
            return this == STALE || this == FORGED || this == MISPLACED || this == EXPIRED;
        }
    }

    /** Where a discovered item sits, measured the way its generation must be checked. */
    public sealed interface Place permits InPlayer, InContainer, OnGround {}

    /** The item is currently inside {@code player}'s inventory. */
    public record InPlayer(UUID player) implements Place {}

    /** The item is currently inside a container at {@code block} ({@code null} when that container may not hold it). */
    public record InContainer(StoredLocation block) implements Place {}

    /** The item is on the ground. */
    public record OnGround() implements Place {}

    private GenerationCheck() {}

    /**
     * Judge a discovered relic item against the authoritative record.
     *
     * @param record          the live relic record
     * @param itemGeneration  the generation stamped on the item
     * @param place           where the item now sits
     * @return the verdict for this item
     */
    public static Verdict check(RelicRecord record, long itemGeneration, Place place) {
        // Generation is compared before place, so a stale or forged item is never judged valid by
        // where it is found.
        if (itemGeneration < record.generation()) {
            return Verdict.STALE;
        }
        if (itemGeneration > record.generation()) {
            return Verdict.FORGED;
        }
        return switch (place) {
            case InPlayer(UUID player) -> record.isHeldBy(player)
                    ? Verdict.VALID
                    : (record.state() == RelicState.UNCLAIMED ? Verdict.CLAIMABLE : Verdict.MISPLACED);
            // A container is lawful only for an unclaimed relic within 2 blocks (2² = 4) of the
            // recorded location; a null block or location always yields MISPLACED.
            case InContainer(StoredLocation block) -> {
                boolean atDiscovery = record.state() == RelicState.UNCLAIMED
                        && block != null
                        && record.location() != null
                        && record.location().distanceSquared(block) <= CONTAINER_TOLERANCE_SQUARED;
                yield atDiscovery ? Verdict.VALID : Verdict.MISPLACED;
            }
            // For a claimed relic, a matching-generation item on the ground is misplaced rather
            // than claimable.
            case OnGround g -> record.state() == RelicState.UNCLAIMED ? Verdict.VALID : Verdict.MISPLACED;
        };
    }

    /**
     * Judge an Awakening Map copy, keyed against the <em>dark</em> relic's live map.
     *
     * <ul>
     *   <li>A relic generation newer than the record → {@code FORGED}.
     *   <li>An older relic generation, or a relic that is no longer dark or has no
     *       awakening → {@code EXPIRED}.
     *   <li>No live map, or a map generation newer than
     *       {@link Awakening#mapGeneration()} → {@code FORGED}.
     *   <li>An older map generation than the live map → {@code STALE}.
     * </ul>
     *
     * <p>A matching map held by its rightful holder is {@code VALID}; held by anyone else it
     * is {@code CLAIMABLE} when the map was dropped, otherwise {@code MISPLACED}. In a
     * container it is always {@code MISPLACED}; on the ground it is {@code VALID} only when
     * the map was dropped.
     *
     * @param relic            the relic the map claims
     * @param awakening        that relic's awakening (supplies the live map generation + holder)
     * @param itemRelicGen     the relic generation stamped on the map
     * @param itemMapGen       the map generation the map carries
     * @param place            where the map now sits
     */
    public static Verdict checkMap(RelicRecord relic, Awakening awakening,
                                   long itemRelicGen, long itemMapGen, Place place) {
        // The order of these checks matters: a newer relic generation is FORGED even when the
        // relic is no longer dark, before EXPIRED is considered.
        if (itemRelicGen > relic.generation()) {
            return Verdict.FORGED;
        }
        // The map is only live while its relic is still dark at the same generation.
        if (itemRelicGen < relic.generation() || relic.state() != RelicState.DARK || awakening == null) {
            return Verdict.EXPIRED;
        }
        // With no live map, any map item counts as forged whatever generation it carries.
        if (!awakening.hasMap() || itemMapGen > awakening.mapGeneration()) {
            return Verdict.FORGED;
        }
        if (itemMapGen < awakening.mapGeneration()) {
            return Verdict.STALE;
        }
        final boolean dropped = awakening.mapState()
                == Awakening.MapState.DROPPED;
        return switch (place) {
            case InPlayer(UUID player) -> awakening.isMapHeldBy(player)
                    ? Verdict.VALID
                    // Someone other than the rightful holder may only pick up a dropped map.
                    : (dropped ? Verdict.CLAIMABLE : Verdict.MISPLACED);
            // Maps have no lawful container, a map resting in one is misplaced.
            case InContainer c -> Verdict.MISPLACED;
            // A dropped map lying on the ground is expected; anything else is misplaced.
            case OnGround g -> dropped ? Verdict.VALID : Verdict.MISPLACED;
        };
    }
}
