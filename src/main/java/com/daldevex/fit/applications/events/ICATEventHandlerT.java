package com.daldevex.fit.applications.events;

import com.daldevex.fit.dotnet.IDelegate;

/**
 * CATEvent skips this Invoke for raises made with plain CATEventArgs.
 */
public interface ICATEventHandlerT<T> extends IDelegate {
	/**
	 * Invoked when the event is raised.
	 *
	 * @param args
	 */
	public void Invoke(CATEventArgsT<T> args);
}
