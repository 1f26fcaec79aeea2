/*
 * Event type whose handlers are IEventHandler delegates taking a sender and EventArgs.
 */
package com.daldevex.fit.dotnet;

public interface IEventHandlerEvent extends IEvent<IEventHandler> {
	
}
