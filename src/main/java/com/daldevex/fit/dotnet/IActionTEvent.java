/*
 * Event type whose handlers are single-argument IActionT delegates of type T.
 */
package com.daldevex.fit.dotnet;

public interface IActionTEvent<T> extends IEvent<IActionT<T>> {
	
}
