package dev.heartbeat.api;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired when a relic grows restless and moves from one location to another,
 * with {@link #getCause()} saying what did it. Cancellable.
 */
public final class RelicRestlessEvent extends Event implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final String relicId;
    private final UUID bearer;
    private final String bearerName;
    private final Cause cause;
    private final Location from;
    private final Location to;
    private boolean cancelled;

    /**
     * What set the relic moving.
     */
    public enum Cause
    {
        /**
         * The relic was left idle too long.
         */
        IDLE,
        /**
         * Lava.
         */
        LAVA,
        /**
         * Fire.
         */
        FIRE,
        /**
         * Cactus.
         */
        CACTUS,
        /**
         * The void.
         */
        VOID
    }

    /**
     * Creates a new restless event.
     *
     * @param relicId the id of the relic that moved
     * @param bearer the bearer's UUID, or {@code null}
     * @param bearerName the bearer's name, or {@code null}
     * @param cause what set the relic moving
     * @param from where the relic moves from
     * @param to where the relic moves to
     */
    public RelicRestlessEvent(String relicId, @Nullable UUID bearer, @Nullable String bearerName,
        Cause cause, Location from, Location to)
    {
        this.relicId = Objects.requireNonNull(relicId, "relicId");
        // Bearer fields may be null, for a relic that moves while nobody bears it.
        this.bearer = bearer;
        this.bearerName = bearerName;
        this.cause = Objects.requireNonNull(cause, "cause");
        // Both ends are cloned on entry and again on every get, so neither side can move them.
        this.from = Objects.requireNonNull(from, "from").clone();
        this.to = Objects.requireNonNull(to, "to").clone();
    }

    /**
     * The id of the relic that moved.
     *
     * @return the relic id
     */
    public String getRelicId()
    {
        return relicId;
    }

    /**
     * The bearer, or {@code null}.
     *
     * @return the bearer's UUID, or {@code null}
     */
    public @Nullable UUID getBearer()
    {
        return bearer;
    }

    /**
     * The bearer's name, or {@code null}.
     *
     * @return the bearer's name, or {@code null}
     */
    public @Nullable String getBearerName()
    {
        return bearerName;
    }

    /**
     * What set the relic moving.
     *
     * @return the cause
     */
    public Cause getCause()
    {
        return cause;
    }

    /**
     * Where the relic moves from.
     *
     * @return a clone of the starting location
     */
    public Location getFrom()
    {
        return from.clone();
    }

    /**
     * Where the relic moves to.
     *
     * @return a clone of the destination
     */
    public Location getTo()
    {
        return to.clone();
    }

    @Override
    public boolean isCancelled()
    {
        // Only read here; what a cancel leaves the relic doing is up to whoever fires the event.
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
