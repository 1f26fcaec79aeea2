/*
 * Combines up to three transports of one SCF device, stored in the router under the keys "USB",
 * "BT" and "WIFI", and picks which one carries input and output. USB wins whenever present: adding
 * Bluetooth or WiFi switches the route only when no USB stream is set, and clearing USB falls back
 * to Bluetooth, then WiFi. Each route change goes through setConnectionType, which raises
 * ConnectionTypeChanged only when the type actually changes. The serial number doubles as the
 * stream's name.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DeviceIOStreamRouter;
import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStream;
import com.daldevex.fit.devices.network.NetworkIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnetcommons.Utils;

public class SCFIOStream
    extends DeviceIOStreamRouter
    implements ISCFStream, IDiscoverable
{
    public ConnectionType getConnectionType(){ return _connectionType; }
    private ConnectionType _connectionType;

    /// <summary>
    /// This event is fired when the transport method (USB/Bluetooth/WiFi) of the Tantor device changes.
    /// </summary>
    public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged() { return _connectionTypeChangedEvent; }
    private EventHandlerTDelegate<EventArgsT<ConnectionType>> _connectionTypeChangedEvent = new EventHandlerTDelegate<EventArgsT<ConnectionType>>();

    private BluetoothIOStream _btStream;
    /**
     * Set only by setUSBStream; the other setters read it to decide whether to leave the USB route
     * in place.
     */
    protected SerialStream _usbStream;

    protected NetworkIOStream _networkStream;

    public SCFIOStream(BluetoothIOStream bluetoothStream) { setBTStream(bluetoothStream); }

    public SCFIOStream(NetworkIOStream networkStream) { setNetStream(networkStream); }

    public SCFIOStream(SerialStream usbStream) { setUSBStream(usbStream); }

    protected void setNetStream(NetworkIOStream value)
    {
        // Replaces any earlier WiFi stream; passing null just removes it and leaves the current
        // route untouched.
        RemoveStream("WIFI");
        if (value != null)
            AddStream("WIFI", value);

        if (_usbStream == null && value != null)
        {
            SetInput("WIFI");
            SetOutput("WIFI");
            setConnectionType(ConnectionType.WIFI);
        }

    }

    protected void setBTStream(BluetoothIOStream value)
    {
        _btStream = value;
        RemoveStream("BT");
        if (value != null)
            AddStream("BT", value);

        if (_usbStream == null && value != null)
        {
            SetInput("BT");
            SetOutput("BT");
            setConnectionType(ConnectionType.BT);
        }
    }

    public BluetoothIOStream getBTStream(){ return Utils.as(GetStream("BT"),BluetoothIOStream.class); }

    protected void setUSBStream(SerialStream value)
    {
        _usbStream = value;
        RemoveStream("USB");
        if (value != null)
        {
            AddStream("USB", value);
            SetInput("USB");
            SetOutput("USB");
            setConnectionType(ConnectionType.USB);
        } else if (_btStream != null) {
            SetInput("BT");
            SetOutput("BT");
            setConnectionType(ConnectionType.BT);
        } else if (GetStream("WIFI") != null) {
            SetInput("WIFI");
            SetOutput("WIFI");
            setConnectionType(ConnectionType.WIFI);
        }
    }
    public SerialStream getUSBStream(){ return Utils.as(GetStream("USB"),SerialStream.class); }

    protected void setSerialNumber(String value) { _serialNumber = value; }
    public String getSerialNumber() { return _serialNumber; }
    private String _serialNumber;

    public void setConnectionType(ConnectionType value) {
        if (_connectionType != value)
        {
            _connectionType = value;
            // Raised after the field is set, so handlers reading getConnectionType see the new
            // value.
            _connectionTypeChangedEvent.Invoke(this, new EventArgsT<ConnectionType>(_connectionType));
        }
    }

    public void setDiscoverer(Object value) { _discoverer = value; }



    /// <summary>
    /// Gets the discoverer that detected this device
    /// </summary>
    public Object getDiscoverer() { return _discoverer; }
    private Object _discoverer;

    @Override
    public String getName() {
        // String.valueOf turns an unset serial number into "null"; discovery looks items up by the
        // same serial text.
        return String.valueOf(_serialNumber);
    }


}
