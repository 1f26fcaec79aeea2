package com.daldevex.fit.usbpowermeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DiscoveryBase;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessageEventArgs;
import com.daldevex.fit.devices.network.NetworkIOStream;
import com.daldevex.fit.dotnet.IEventHandlerT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The power meter discovery chain fed one HID stream: OPMIOStreamDiscovery asks the serial number,
 * OPMDevInterfaceDiscovery lists one OPMDeviceInterfaceBase that talks the HID report protocol.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OPMDiscoveryTest
{
    static final byte[] SERIAL = { 1, 2, 3, 4, 5, 6, 7 };
    static final byte[] CHALLENGE = { 0x11, 0x22, 0x33, 0x44 };

    /** The meter's side of a USB HID port: answers each request with an 8-byte IN report. */
    static class HidMeter extends HIDIOStream
    {
        HidMeter() { super("/dev/bus/usb/001/002", OPMDeviceHost.DEFAULT_HID_HARDWARE_ID); }
        @Override protected void OpenImpl() { }
        @Override protected void CloseImpl() { }
        @Override protected void DisposeImpl() { }
        @Override protected void WriteImpl(byte[] req, int start, int length)
        {
            byte[] report = new byte[8];
            report[0] = req[0];
            if (req[0] == (byte)0x80) System.arraycopy(SERIAL, 0, report, 1, 7);
            else if (req[0] == (byte)0x81) System.arraycopy(CHALLENGE, 0, report, 1, 4);
            else return;
            comPort_DataReceived(this, ByteBuffer.wrap(report));
        }
    }

    static class Disco<T extends com.daldevex.fit.devices.IDiscoverable> extends DiscoveryBase<T>
    {
        void add(T item) { AddItem(item); }
    }

    @Test
    public void hidMeterIsDiscoveredAndAnswersThroughItsInterface() throws Exception
    {
        Disco<HIDIOStream> hid = new Disco<HIDIOStream>();
        OPMIOStreamDiscovery streams = new OPMIOStreamDiscovery(new Disco<NetworkIOStream>(), hid);
        OPMDevInterfaceDiscovery interfaces = new OPMDevInterfaceDiscovery(streams);
        hid.add(new HidMeter());

        List<IOPMDeviceInterface> found = new ArrayList<IOPMDeviceInterface>();
        for (IOPMDeviceInterface d : interfaces.GetAvailableDevices()) found.add(d);
        assertEquals(1, found.size());
        OPMDeviceInterfaceBase meter = (OPMDeviceInterfaceBase)found.get(0);
        assertEquals("01020304050607", meter.getName());
        assertEquals(ConnectionType.USB, meter.getConnectionType());
        assertEquals("HID", meter.getModelInfo());

        // One request gives exactly one converted reply (the input is handled once).
        final List<InterfaceMessage> received = new ArrayList<InterfaceMessage>();
        meter.InterfaceMessageReceived().AddHandler(new IEventHandlerT<InterfaceMessageEventArgs>() {
            public void Invoke(Object sender, InterfaceMessageEventArgs e) {
                synchronized (received) { received.add(e.getMessage()); }
            }});
        meter.Connect();
        meter.SendInterfaceMessage(new InterfaceMessage(OPMMessageTypes.UnlockChallenge));
        Thread.sleep(500);
        synchronized (received) {
            assertEquals(1, received.size());
            assertEquals(OPMMessageTypes.UnlockChallenge, received.get(0).getMessageType());
            assertArrayEquals(CHALLENGE, (byte[])received.get(0).getData());
        }
        interfaces.Dispose();
    }
}
