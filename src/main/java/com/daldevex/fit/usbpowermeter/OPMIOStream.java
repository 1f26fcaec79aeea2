/*
 * Routes device I/O over a USB HID stream, a network stream, or both, registered with the base
 * router under the names "USB" and "WIFI". The setters add or remove a stream and pick the active
 * input and output, with USB taking precedence. Setting a USB stream always switches to it, while
 * a network stream is selected only when no USB stream is held. Each switch goes through
 * setConnectionType, which raises ConnectionTypeChanged only when the type actually changes.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DeviceIOStreamRouter;
import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.devices.network.NetworkIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnetcommons.Utils;

public class OPMIOStream extends DeviceIOStreamRouter implements IOPMStream, IDiscoverable 
{

    private NetworkIOStream _networkStream;
    
    private HIDIOStream _usbStream;
    public HIDIOStream getUSBStream()
    { 	
    	    // Reads the stream back from the router rather than from the _usbStream field, which
    	    // is kept for the precedence check in setNetStream.
    	    return Utils.as(GetStream("USB"),HIDIOStream.class); 
    }
    protected void setUSBStream(HIDIOStream value)
    {
        _usbStream = value;
        RemoveStream("USB");
        // When the USB stream is cleared, routing falls back to WIFI if a network stream is held;
        // with neither stream, input, output and connection type are left as they were.
        if (value != null)
        {
            AddStream("USB", value);
            SetInput("USB");
            SetOutput("USB");
            setConnectionType(ConnectionType.USB);
        }
        else if ( _networkStream != null)
        {
            SetInput("WIFI");
            SetOutput("WIFI");
                setConnectionType( ConnectionType.WIFI);
        }
    }

    



    public NetworkIOStream getNetStream()
    { 	
    	    return Utils.as(GetStream("WIFI"), NetworkIOStream.class); 
    }

    protected void setNetStream(NetworkIOStream value)
    {
        _networkStream = value;
        RemoveStream("WIFI");
        if (value != null)
        {
            AddStream("WIFI", value);
        }
        if (_usbStream == null && value != null)
        {
            SetInput("WIFI");
            SetOutput("WIFI");
            setConnectionType(ConnectionType.WIFI);
        }
    }

    private String _serialNumber;
    public String getSerialNumber() { return _serialNumber; }
    protected void setSerialNumber(String value)
    {
        _serialNumber = value;
    }

    /**
     * String.valueOf turns a missing serial number into the text "null".
     */
    @Override
    public String getName() {  return String.valueOf(getSerialNumber()); }


 

    private ConnectionType _connectionType;
    @Override
    public ConnectionType getConnectionType()
    {
        return _connectionType;
    }
    public  void setConnectionType(ConnectionType value)
    {
        if (_connectionType != value)
        {
            _connectionType = value;
            _connectionTypeChangedEvent.Invoke(this, new EventArgsT<ConnectionType>(_connectionType));
        }
    }

    private EventHandlerTDelegate<EventArgsT<ConnectionType>> _connectionTypeChangedEvent = new EventHandlerTDelegate<EventArgsT<ConnectionType>>();
    @Override
    public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged()
    {
        return _connectionTypeChangedEvent;
    }

    


    private Object _discoverer;
    @Override
    public Object getDiscoverer() { return _discoverer; }
    public void setDiscoverer(Object value){ _discoverer = value; }
	

    //--------------------------------------------------------------------------------
	  // Constructor
	  //--------------------------------------------------------------------------------

	public OPMIOStream(NetworkIOStream netStream)
	{
		// Field initializers, including the event delegate, run before this body, so the
		// connection type change raised here reaches no subscribers yet.
		setNetStream(netStream);
	}

	public OPMIOStream(HIDIOStream hidStream)

	{
		setUSBStream(hidStream);
	}

}
