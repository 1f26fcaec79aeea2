/*
 * Wraps a USB HID stream as an OPM stream, keeping the discoverer object passed in at construction
 * and reporting a fixed USB connection type.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public class OPMHIDStream extends HIDIOStream implements IOPMStream
{

    public OPMHIDStream(String portName, HardwareID hardwareID, Object discoverer)
        
    {
        super(portName, hardwareID);
        _discoverer = discoverer;
    }

    private Object _discoverer;
    @Override
    public Object getDiscoverer()
    {
        return _discoverer;
    }
	
	// this is always USB
    @Override
    public ConnectionType getConnectionType()
    {
        return ConnectionType.USB;
    }

    


    /**
     * Nothing in this class invokes this delegate, so subscribers to ConnectionTypeChanged receive
     * no events from it.
     */
    private EventHandlerTDelegate<EventArgsT<ConnectionType>> _modeChangedEvent = new EventHandlerTDelegate<EventArgsT<ConnectionType>>();
	// we never change anything
    @Override
    public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged()
    {
        return _modeChangedEvent;
    }
}
