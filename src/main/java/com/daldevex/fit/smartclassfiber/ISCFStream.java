/*
 * Device I/O stream that adds a connection type, an event raised when that type changes, and the
 * object that discovered the stream.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public interface ISCFStream extends IDeviceIOStream
{

	 public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged();  
	    public ConnectionType getConnectionType();
	    public Object getDiscoverer();
	}
