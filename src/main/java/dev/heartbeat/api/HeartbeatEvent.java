package dev.heartbeat.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired once per Heartbeat.
 *
 * <p>Read the tracked positions with {@link #getTargets()}, or drop a relic's
 * target from this beat with {@link #removeTarget(String)}. The event can be
 * cancelled.</p>
 *
 * @see HeartbeatTarget
 */
public final class HeartbeatEvent extends Event implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Identifies this beat; the constructor puts no rule on its range.
     */
    private final long beatNumber;
    private final Cause cause;
    private final List<HeartbeatTarget> targets;
    private boolean cancelled;

    /**
     * What caused this pulse to fire.
     */
    public enum Cause
    {
        /**
         * The repeating timer fired the pulse.
         */
        TIMER,
        /**
         * A command fired the pulse.
         */
        COMMAND
    }

    /**
     * Creates a new beat event.
     *
     * @param beatNumber which beat this is
     * @param cause what fired this pulse
     * @param targets the targets this beat carries (takes a copy)
     */
    public HeartbeatEvent(long beatNumber, Cause cause, List<HeartbeatTarget> targets)
    {
        this.beatNumber = beatNumber;
        this.cause = Objects.requireNonNull(cause, "cause");
        // Copied so removals only touch this event and the caller's list stays as it was.
        this.targets = new ArrayList<>(targets);
    }

    /**
     * Which beat this is.
     *
     * @return the beat number
     */
    public long getBeatNumber()
    {
        return beatNumber;
    }

    /**
     * What caused this pulse to fire.
     *
     * @return the firing cause
     */
    public Cause getCause()
    {
        return cause;
    }

    /**
     * The targets this beat carries. The returned list cannot be edited;
     * {@link #removeTarget(String)} handles removal.
     *
     * @return the targets
     */
    public List<HeartbeatTarget> getTargets()
    {
        // A view, not a copy: it reflects later removeTarget calls.
        return Collections.unmodifiableList(targets);
    }

    /**
     * Removes every target of one relic from this beat.
     *
     * @param relicId the relic whose target to remove
     * @return {@code true} if a matching target was in this beat and removed
     */
    public boolean removeTarget(String relicId)
    {
        // Removes every entry with the ID, bearer and map-holder targets alike; false if none
        // matched.
        return targets.removeIf(target -> target.getRelicId().equals(relicId));
    }

    /**
     * Whether this beat has been cancelled.
     *
     * @return {@code true} if cancelled
     */
    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Cancels or uncancels this beat.
     *
     * @param cancel {@code true} to cancel the pulse
     */
    @Override
    public void setCancelled(boolean cancel)
    {
        // A listener may uncancel a beat another listener cancelled; the last setter wins.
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
