package com.daldevex.fit.applications.events;

/**
 * A raisable CAT event
 */
public interface IRaisableEvent extends ICATEvent {

    /**
     * Raise this event.  The sender of the event is provided and an empty state object.  The object is wrapped
     * in an args class and then all of the handlers are executed.  This method is also responsible
     * for filtering the payload against any associated TypeFilters on the event subscription handlers.
     * @param sender The object sending the event
     * @return True if the payload/sender were handled by the event, false otherwise.
     */
    public boolean RaiseEvent(Object sender);

    /**
     * Raise this event.  The sender of the event is provided and the object payload is wrapped in an args instance
     * and then all of the handlers are executed.  This method is also responsible
     * for filtering the payload against any associated TypeFilters on the event subscription handlers.
     * @param sender The object sending the event
     * @param payload The payload for the event.  This can be null, but a Type Filtered event will not
     * process events with a null payload.
     * @return True if the payload/sender were handled by the event, false otherwise.
     */
    public boolean RaiseEvent(Object sender, Object payload);

    /**
     * Raise this event.  This method is recommended when an event with no target type filter subscribers
     * will be called as CAT will not invoke this method as a typed event and the overhead
     * of generics will not be incurred.
     * @param args Non-generic payload used by all subscribed handlers of this instance.
     */
    public void RaiseEvent(CATEventArgs args);

    /**
     * Raise this event.
     *
     * @param args Args used by all subscribed handlers of this event.
     */
    public void RaiseEvent(CATEventArgsT<?> args);
}
