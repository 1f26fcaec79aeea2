package com.daldevex.fit.dotnet;

/**
 * Handlers must be delegates, since T is bound by IDelegate.
 */
public interface IEvent<T extends IDelegate> {

    /**
     * Gets the count of number of handlers currently registered to this event.
     *
     * @return The count of number of handlers currently registered to this event.
     */
    public int getHandlerCount();

    /**
     * Adds a new handler relative to this event.
     *
     * @param handler The handler to invoke for the event.
     */
    public T AddHandler(T handler);

    /**
     * Removes a handler relative to this event.
     *
     * @param handler The handler to remove.
     */
    public void RemoveHandler(T handler);

    /**
     * This overload accepts a handler of any type rather than T.
     */
    void RemoveHandler(Object descriptionChangedEventHandler);
}
