// Stand-in for the Paper API, not Paper itself: only what the plug-in calls.
package org.bukkit.event;

/**
 * Something that happened on the server, passed to the listeners registered for its type. The
 * stand-in finds listeners by parameter type, so it needs no handler lists.
 */
public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    /** @param isAsync true when the event is fired off the main thread */
    public Event(final boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public final boolean isAsynchronous() {
        return async;
    }
}
