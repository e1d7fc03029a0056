package dev.heartbeat.api;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player claims a relic. Cancellable.
 *
 * @see RelicTransferEvent
 */
public final class RelicClaimEvent extends PlayerEvent implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final String relicId;
    private final Location location;
    private final boolean awakened;
    private boolean cancelled;

    /**
     * Creates a new claim event.
     *
     * @param player the claiming player
     * @param relicId the id of the relic claimed
     * @param location where the claim took place
     * @param awakened whether the relic was claimed awakened
     */
    public RelicClaimEvent(Player player, String relicId, Location location, boolean awakened)
    {
        super(player);
        this.relicId = Objects.requireNonNull(relicId, "relicId");
        // Cloned so the claim spot stays as it was when the event was made.
        this.location = Objects.requireNonNull(location, "location").clone();
        // Fixed at construction; listeners can't change it, only cancel the claim.
        this.awakened = awakened;
    }

    /**
     * The id of the relic claimed.
     *
     * @return the relic id
     */
    public String getRelicId()
    {
        return relicId;
    }

    /**
     * Defensive clone so the event consumer can't change the stored location.
     *
     * @return a clone of the location where the claim took place
     */
    public Location getLocation()
    {
        return location.clone();
    }

    /**
     * Whether the relic was claimed awakened.
     *
     * @return {@code true} if awakened
     */
    public boolean isAwakened()
    {
        return awakened;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers()
    {
        return HANDLERS;
    }

    /**
     * Returns the static handler list, required by the Bukkit event system.
     *
     * @return the handler list for this event class
     */
    public static HandlerList getHandlerList()
    {
        return HANDLERS;
    }
}
