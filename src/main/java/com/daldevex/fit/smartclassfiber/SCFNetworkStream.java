/*
 * Network stream for SCF devices that keeps the discoverer passed at construction, always reports
 * WIFI as its connection type and supplies the heartbeat bytes and message framing for the
 * transport.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.network.NetworkDevice;
import com.daldevex.fit.devices.network.NetworkIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

import java.io.UnsupportedEncodingException;
import java.net.Socket;

/// <summary>
/// NetworkIOStream implementation for SCF devices.
/// </summary>
public class SCFNetworkStream
        extends NetworkIOStream
        implements ISCFStream
{
    private static final int _HEADERLENGTH = 20;

    private Object _discoverer;
    private EventHandlerTDelegate<EventArgsT<ConnectionType>> _modeChangedEvent = new EventHandlerTDelegate<EventArgsT<ConnectionType>>();

    public SCFNetworkStream(NetworkDevice device, Socket socket, int netId, Object discoverer) {

        super(device, socket,netId);
        _discoverer = discoverer;
    }

    public ConnectionType getConnectionType() { return ConnectionType.WIFI; }
    public Object getDiscoverer() { return _discoverer; }

    /**
     * Returns this object's own handler list, created along with the instance.
     */
    public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged() { return _modeChangedEvent; }


    protected byte[] getHeartbeatMessage()
    {
        // An empty array stays the result if US-ASCII encoding is unavailable.
        byte[] heartbeatMsg = new byte[0];
        try {
            heartbeatMsg = "ECH HEART".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return heartbeatMsg;
    }
    /**
     * Wraps the whole byte array between two carriage returns, the same framing GetSerialNumber
     * builds: the 9-byte "ECH HEART" becomes 11 bytes, with CR at index 0 and index 10.
     */
    protected byte[] GetMessageWithHeader(byte[] bytes, int length) {
        byte[] msg = new byte[bytes.length + 2];
        msg[0] = '\r';
        System.arraycopy(bytes, 0, msg, 1, bytes.length);

        msg[bytes.length + 1] = '\r';

        return msg;
    }
}
