/*
 * Event type whose handlers take a sender and event data of type T.
 */
package com.daldevex.fit.dotnet;

public interface IEventHandlerTEvent<T extends EventArgs> extends IEvent<IEventHandlerT<T>> {

}
