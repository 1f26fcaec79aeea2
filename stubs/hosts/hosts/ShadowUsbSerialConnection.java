package hosts;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's USB bulk transfers on a serial (CDC) device. Robolectric's own
 * UsbDeviceConnection shadow sends every bulk transfer, reads included, into one outgoing pipe, so
 * a device can never answer. Here a device stand-in plugs a Port in under its device name: bulk
 * transfers on an OUT endpoint go to the port, and those on an IN endpoint read what the port has
 * for the host, waiting up to the transfer's timeout. Devices with no port keep the stock
 * behaviour. Listed in src/test/resources/robolectric.properties (shadows=).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbSerialConnection extends ShadowUsbDeviceConnection
{
    /** The device side of one USB serial line. */
    public interface Port
    {
        /** Bytes the host wrote to the device. */
        void fromHost(byte[] data, int offset, int length);

        /** Fills buf with bytes the device has for the host; waits up to timeoutMillis; 0 if none. */
        int toHost(byte[] buf, int offset, int length, int timeoutMillis);
    }

    private static final Map<String, Port> _Ports = new ConcurrentHashMap<String, Port>();

    @RealObject
    private UsbDeviceConnection _real;

    public static void plug(String deviceName, Port port)
    {
        _Ports.put(deviceName, port);
    }

    public static void unplug(String deviceName)
    {
        _Ports.remove(deviceName);
    }

    private Port getPort()
    {
        UsbDevice device = ReflectionHelpers.getField(_real, "mDevice");
        return device == null ? null : _Ports.get(device.getDeviceName());
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force)
    {
        return true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
    {
        // Line-state and line-coding requests carry no data the device answers with.
        return getPort() != null ? length : super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
    {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
    {
        Port port = getPort();
        if (port == null)
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
            return port.toHost(buffer, offset, length, timeout);
        port.fromHost(buffer, offset, length);
        return length;
    }
}
