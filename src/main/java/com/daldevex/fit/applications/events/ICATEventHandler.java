package com.daldevex.fit.applications.events;

import com.daldevex.fit.dotnet.IDelegate;

/**
 * CATEvent passes this handler the args as raised, so for typed raises it receives CATEventArgsT
 * through its base type.
 */
public interface ICATEventHandler extends IDelegate {
	/**
	 * Invoked when the event is raised.
	 *
	 * @param args
	 */
	public void Invoke(CATEventArgs args);
}
