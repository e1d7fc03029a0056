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
 * Fired when a relic leaves its bearer. {@link #getOutcome()} tells what happened
 * to the relic, and {@link #getRefusal()} why a killer didn't get it, if they
 * didn't. Cancellable.
 *
 * @see RelicClaimEvent
 */
public final class RelicTransferEvent extends Event implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final String relicId;
    private final UUID bearer;
    private final String bearerName;
    private final UUID killer;
    private final String killerName;
    private final Location location;
    private final Cause cause;
    private final Outcome outcome;
    private final Refusal refusal;
    private boolean cancelled;

    /**
     * What ended the previous bearer's hold on the relic.
     */
    public enum Cause
    {
        /**
         * The bearer was killed.
         */
        KILLED,
        /**
         * The bearer died.
         */
        DIED,
        /**
         * The bearer logged out in combat.
         */
        COMBAT_LOG
    }

    /**
     * What happened to the relic after this move.
     */
    public enum Outcome
    {
        /**
         * An Awakening Map was made for the relic.
         */
        AWAKENING_MAP,
        /**
         * The relic went straight to the killer.
         */
        DIRECT,
        /**
         * The relic went dark.
         */
        DARK
    }

    /**
     * Why the relic was not moved to its killer.
     */
    public enum Refusal
    {
        /**
         * Killer and bearer are allies.
         */
        ALLY,
        /**
         * The same killer and bearer pairing came up again.
         */
        REPEAT_PAIR,
        /**
         * Killer and bearer share an IP address.
         */
        SAME_IP,
        /**
         * The killer can't carry the relic.
         */
        CANNOT_CARRY
    }

    /**
     * Builds a transfer event with an optional refusal reason.
     *
     * @param relicId the id of the relic moved
     * @param bearer the player who bore the relic before the move
     * @param bearerName the bearer's name at the time of the move
     * @param killer the killing player's UUID, or {@code null} if there was no killer
     * @param killerName the killer's name, or {@code null} if there was no killer
     * @param location where the move took place
     * @param cause what ended the previous bearer's hold
     * @param outcome what happened to the relic after the move
     * @param refusal why the killer was refused, or {@code null} when not refused
     */
    public RelicTransferEvent(String relicId, UUID bearer, String bearerName,
        @Nullable UUID killer, @Nullable String killerName,
        Location location, Cause cause, Outcome outcome, @Nullable Refusal refusal)
    {
        this.relicId = Objects.requireNonNull(relicId, "relicId");
        this.bearer = Objects.requireNonNull(bearer, "bearer");
        this.bearerName = Objects.requireNonNull(bearerName, "bearerName");
        // Null killer and killerName together mean there was no killing player.
        this.killer = killer;
        this.killerName = killerName;
        // Cloned so the stored place of the move can't be changed through the argument.
        this.location = Objects.requireNonNull(location, "location").clone();
        this.cause = Objects.requireNonNull(cause, "cause");
        this.outcome = Objects.requireNonNull(outcome, "outcome");
        // Null when the killer wasn't refused, including when there was no killer at all.
        this.refusal = refusal;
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
     * The player who bore the relic before the move.
     *
     * @return the previous bearer's UUID
     */
    public UUID getBearer()
    {
        return bearer;
    }

    /**
     * The previous bearer's name at the time of the move.
     *
     * @return the bearer's name
     */
    public String getBearerName()
    {
        return bearerName;
    }

    /**
     * The player who killed the bearer, or {@code null}.
     *
     * @return the killer's UUID, or {@code null}
     */
    public @Nullable UUID getKiller()
    {
        return killer;
    }

    /**
     * The killer's name, or {@code null}.
     *
     * @return the killer's name, or {@code null}
     */
    public @Nullable String getKillerName()
    {
        return killerName;
    }

    /**
     * Where the move took place.
     *
     * @return a clone of the location
     */
    public Location getLocation()
    {
        return location.clone();
    }

    /**
     * What ended the previous bearer's hold on the relic.
     *
     * @return the cause of the transfer
     */
    public Cause getCause()
    {
        return cause;
    }

    /**
     * What happened to the relic after the move.
     *
     * @return the outcome
     */
    public Outcome getOutcome()
    {
        return outcome;
    }

    /**
     * Why the killer was refused, or {@code null} when not refused.
     *
     * @return the refusal, or {@code null}
     */
    public @Nullable Refusal getRefusal()
    {
        return refusal;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel)
    {
        // Cancelling vetoes the whole move, whatever its outcome and refusal.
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
