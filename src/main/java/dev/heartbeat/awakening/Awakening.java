package dev.heartbeat.awakening;

import dev.heartbeat.relic.StoredLocation;

import java.util.Objects;
import java.util.UUID;

/**
 * An awakening in progress, together with the whereabouts of its Awakening Map. Only
 * {@link MapState#NONE} stands for an awakening without a map.
 *
 * @param relicId       the awakening relic
 * @param cause         how it awakens - see {@link Cause}
 * @param awakenAt      epoch millis at which the awakening triggers
 * @param origin        where it awakened
 * @param spot          where it emerges - {@code null} until the location has been drawn
 * @param hint          the rounded hint location for the announcement - set together with
 *                      {@link #spot}
 * @param mapState      whereabouts of the map - see {@link MapState}
 * @param mapHolder     the holder, only on {@link MapState#HELD}
 * @param mapHolderName the holder's name for messages, only on {@link MapState#HELD}
 * @param mapLocation   where the map lies, only on {@link MapState#DROPPED}
 * @param mapGeneration bumped with every new map instance, from {@code 1} upwards; {@code 0} while
 *                      there is no map, so item and record can be told apart across instances
 * @param mapId         the map view id - {@code -1} until one has been created
 * @param updatedAt     epoch millis of the last change
 */
public record Awakening(String relicId, Awakening.Cause cause, long awakenAt, StoredLocation origin,
                        StoredLocation spot, StoredLocation hint, Awakening.MapState mapState,
                        UUID mapHolder, String mapHolderName,
                        StoredLocation mapLocation, long mapGeneration, int mapId, long updatedAt) {

  public enum Cause { PVP, COMBAT_LOG, ACCIDENT, OFFLINE, REFUSED, RESTORED }

  public enum MapState { HELD, DROPPED, NONE }

  /**
   * Compact constructor: relicId, cause and mapState must be non-null, and every map state must
   * have the data it needs. Fields that don't belong to the state are not checked.
   */
  public Awakening {
    Objects.requireNonNull(relicId, "relicId");
    Objects.requireNonNull(cause, "cause");
    Objects.requireNonNull(mapState, "mapState");
    if (mapState == MapState.HELD && mapHolder == null) {
      throw new IllegalArgumentException("A held map needs a holder");
    }
    if (mapState == MapState.DROPPED && mapLocation == null) {
      throw new IllegalArgumentException("A dropped map needs a location");
    }
  }

  /**
   * Starts an awakening: the map goes to {@code holder} if there is one, otherwise it is dropped at
   * {@code dropAt}; without either, there is no map.
   */
  public static Awakening start(String relicId, Cause cause, long awakenAt,
      StoredLocation origin, UUID holder, String holderName,
      StoredLocation dropAt, long now) {
    // A holder takes precedence over a drop location. Either way, the first map instance is
    // generation 1.
    if (holder != null) {
      return new Awakening(relicId, cause, awakenAt, origin, null, null, MapState.HELD, holder,
          holderName, null, 1, -1, now);
    }
    if (dropAt != null) {
      return new Awakening(relicId, cause, awakenAt, origin, null, null, MapState.DROPPED, null,
          null, dropAt, 1, -1, now);
    }
    // With neither a holder nor a drop location there is no map, so mapGeneration stays 0.
    return new Awakening(relicId, cause, awakenAt, origin, null, null, MapState.NONE, null, null, null, 0, -1, now);
  }

  /** Whether a map exists in any form. */
  public boolean hasMap() {
    return mapState != MapState.NONE;
  }

  /** Whether the given player is carrying the Awakening Map. */
  public boolean isMapHeldBy(UUID player) {
    // A null player never matches, even though mapHolder is null outside HELD.
    return mapState == MapState.HELD && player != null && player.equals(mapHolder);
  }

  /** Whether the emergence spot has already been drawn. */
  public boolean spotChosen() {
    return spot != null;
  }

  /** Milliseconds remaining until the awakening, negative once it is due. */
  public long millisLeft(long now) {
    // Example: awakenAt 10_000 and now 12_500 gives -2_500, meaning the awakening is overdue.
    return awakenAt - now;
  }

  /**
   * Spot and hint are set together and both must be non-null, so spotChosen() implies a hint too.
   */
  public Awakening withSpot(StoredLocation spot, StoredLocation hint, long now) {
    return new Awakening(relicId, cause, awakenAt, origin, Objects.requireNonNull(spot, "spot"),
        Objects.requireNonNull(hint, "hint"), mapState, mapHolder, mapHolderName, mapLocation,
        mapGeneration, mapId, now);
  }

  /**
   * Only the view id and the timestamp change. The map state and generation stay as they are.
   */
  public Awakening withMapId(int mapId, long now) {
    return new Awakening(relicId, cause, awakenAt, origin, spot, hint, mapState, mapHolder,
        mapHolderName, mapLocation, mapGeneration, mapId, now);
  }

  /** Shifts the emergence time. */
  public Awakening withAwakenAt(long awakenAt, long now) {
    return new Awakening(relicId, cause, awakenAt, origin, spot, hint, mapState, mapHolder,
        mapHolderName, mapLocation, mapGeneration, mapId, now);
  }

  /** The map was picked up by a player. */
  public Awakening mapHeldBy(UUID holder, String holderName, long now) {
    // Picking up or dropping a map makes a new instance, so the generation goes up. Items tagged
    // with the old generation then no longer match the record.
    requireMap();
    return new Awakening(relicId, cause, awakenAt, origin, spot, hint, MapState.HELD,
        Objects.requireNonNull(holder, "holder"), holderName, null, mapGeneration + 1, mapId, now);
  }

  /** The map hit the ground at this point. */
  public Awakening mapDropped(StoredLocation location, long now) {
    requireMap();
    return new Awakening(relicId, cause, awakenAt, origin, spot, hint, MapState.DROPPED, null, null,
        Objects.requireNonNull(location, "location"), mapGeneration + 1, mapId, now);
  }

  /** A dropped map moved: the same map, the same generation, only a new location. */
  public Awakening mapDrifted(StoredLocation location, long now) {
    // Drifting keeps the generation, so the item already lying there still matches the record.
    if (mapState != MapState.DROPPED) {
      throw new IllegalStateException(relicId + "'s map is " + mapState + ", only dropped maps drift");
    }
    return new Awakening(relicId, cause, awakenAt, origin, spot, hint, mapState, null, null,
        Objects.requireNonNull(location, "location"), mapGeneration, mapId, now);
  }

  /**
   * Rejects map transitions on an awakening that never had a map. There is no path back from NONE.
   */
  private void requireMap() {
    if (mapState == MapState.NONE) {
      throw new IllegalStateException(relicId + " has no Awakening Map");
    }
  }
}
