// Stand-in for org.bukkit.event.Event, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.event;

/** Base of every event; subclasses keep a static HandlerList and return it from getHandlers(). */
public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /** Calls the event through the server's plugin manager; true when it was not cancelled. */
    public boolean callEvent() {
        org.bukkit.Bukkit.getServer().getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }

    /** A handler's say on one part of an event (e.g. using the item in hand). */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
