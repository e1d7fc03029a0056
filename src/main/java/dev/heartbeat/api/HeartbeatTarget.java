package dev.heartbeat.api;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;

/**
 * One relic's share of a {@link HeartbeatEvent}: the player and location sampled
 * for it this beat. Instances are read-only snapshots; a whole target is removed
 * via {@link HeartbeatEvent#removeTarget(String)}.
 *
 * @see HeartbeatEvent
 */
public final class HeartbeatTarget
{
    private final String relicId;
    private final UUID bearer;
    private final String bearerName;
    private final Location location;
    private final boolean mapHolder;

    /**
     * Creates a new target for the relic's own bearer.
     *
     * @param relicId the internal id of the relic
     * @param bearer the bearer's UUID
     * @param bearerName the bearer's name at the time of the beat
     * @param location the bearer's location at the moment of the beat
     */
    public HeartbeatTarget(String relicId, UUID bearer, String bearerName, Location location)
    {
        // Bearer targets are never map holders.
        this(relicId, bearer, bearerName, location, false);
    }

    /**
     * Creates a new target.
     *
     * @param relicId the internal id of the relic this target was sampled for
     * @param player the player whose position was sampled
     * @param playerName the name of that player at the time of the beat
     * @param location the location sampled for this relic this beat
     * @param mapHolder whether the player is an Awakening Map holder rather than
     *        the bearer
     */
    public HeartbeatTarget(String relicId, UUID player, String playerName, Location location, boolean mapHolder)
    {
        this.relicId = Objects.requireNonNull(relicId, "relicId");
        // Stored as "bearer" even when it is a map holder; see isMapHolder.
        this.bearer = Objects.requireNonNull(player, "player");
        this.bearerName = Objects.requireNonNull(playerName, "playerName");
        // Cloned so a later change to the caller's Location doesn't alter this snapshot.
        this.location = Objects.requireNonNull(location, "location").clone();
        this.mapHolder = mapHolder;
    }

    /**
     * The internal id of the relic this target was sampled for.
     *
     * @return the relic id
     */
    public String getRelicId()
    {
        return relicId;
    }

    /**
     * The UUID of the player whose position was sampled: the relic's bearer, or a
     * map holder when {@link #isMapHolder()} is {@code true}.
     *
     * @return the player's UUID
     */
    public UUID getBearer()
    {
        return bearer;
    }

    /**
     * The name of the player at the time of the beat.
     *
     * @return the player's name at the beat
     */
    public String getBearerName()
    {
        return bearerName;
    }

    /**
     * A defensive clone keeps this snapshot from being changed by callers.
     *
     * @return a clone of the sampled location
     */
    public Location getLocation()
    {
        // Cloned on every call, so each caller gets a separate object.
        return location.clone();
    }

    /**
     * Whether the player is an Awakening Map holder rather than the bearer.
     *
     * @return {@code true} if the player is the map holder for their relic
     */
    public boolean isMapHolder()
    {
        return mapHolder;
    }
}
