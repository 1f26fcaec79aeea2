/*
 * Event arguments pairing a discovered item with whether it arrived or was removed; DiscoveryBase
 * builds them through NewDiscoveryEventArgs.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventArgs;

public class DiscoveryEventArgs<T extends IDiscoverable> extends EventArgs {
	T _item;
	DiscoveryEventType _eventType;

	public DiscoveryEventArgs(T item, DiscoveryEventType eventType)
	{
		_item = item;
		_eventType = eventType;
	}

	public T getItem()
	{
		return _item;
	}

	public DiscoveryEventType getEventType()
	{
		return _eventType;
	}
}
