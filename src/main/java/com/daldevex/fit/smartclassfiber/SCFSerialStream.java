package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

/**
 * Given a serial port, represents a stream for communicating with the SCF firmware
 */
public class SCFSerialStream extends SerialStream implements ISCFStream {
    /**
     * Exposed through ConnectionTypeChanged; this class itself never raises it, since the type
     * stays fixed.
     */
    private EventHandlerTDelegate<EventArgsT<ConnectionType>> _modeChangedEvent = 
    		new EventHandlerTDelegate<EventArgsT<ConnectionType>>();
    
    /** Object that discovered this stream */
    private Object _discoverer;

    /**
     * Constructor
     * @param portName Com Port Name (without path info)
     * @param hardwareID Hardware ID
     * @param discoverer Object that discovered this stream
     */
    public SCFSerialStream(String portName, HardwareID hardwareID, Object discoverer) {
    	// Built directly rather than through SerialStream.Get, so this instance is not entered in
    	// the shared port map.
    	super(portName, hardwareID);
        _discoverer = discoverer;
    }
    
    @Override
    public Object getDiscoverer() {
    	return _discoverer;
    }

	@Override
	public ConnectionType getConnectionType() {
		// Always USB, whatever the port or hardware ID.
		return ConnectionType.USB;
	}

	@Override
	public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged() {
		return _modeChangedEvent;
	}    
}
