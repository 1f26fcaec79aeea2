/*
 * Feeds one in-memory stream through the microscope discovery chain and checks what it finds.
 * FakeScope receives written commands and answers each one on its own thread through
 * comPort_DataReceived. SCFIOStream wraps FakeScope, OneStream offers that stream to
 * DolphinDevInterfaceDiscovery, and the single interface found becomes a DolphinDeviceHost. The
 * tests then check the identity, echo, refused unlock and capture notice that come from
 * FakeScope's scripted replies.
 */
package com.daldevex.fit.smartclassfiber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DeviceDiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryBase;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IEventHandlerT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The microscope discovery chain fed one stream: discovered, identified, unlock refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DolphinDiscoveryTest {

    /** In-memory USB transport; its far side answers as a locked FiberChek with no licences. */
    static class FakeScope extends SerialStream {
        /**
         * One thread answers commands in the order they were written and away from the writer's
         * thread.
         */
        private final ExecutorService _device = Executors.newSingleThreadExecutor();

        FakeScope() { super("fake0", null); }

        @Override public void OpenImpl() { }
        @Override public void CloseImpl() { }
        @Override public void DisposeImpl() { }

        @Override public void WriteImpl(byte[] bytes, int start, int length) {
            // A write can hold several commands separated by runs of CR or LF. Each one gets its
            // own answer, and blank lines are skipped.
            for (String line : new String(bytes, StandardCharsets.US_ASCII).split("[\r\n]+")) {
                final String cmd = line.trim();
                if (!cmd.isEmpty())
                    _device.submit(new Runnable() { public void run() { answer(cmd); } });
            }
        }

        private void answer(String cmd) {
            // The command splits into at most two parts, key and rest. For example, ECH PING gives
            // the key ECH and is echoed as ECH = PING.
            String[] w = cmd.split("\\s+", 2);
            String key = w[0].toUpperCase();
            if (key.equals("SNO")) send("SNO = FC12345678");
            else if (key.equals("MOD")) send("MOD = FiberChek");
            else if (key.equals("VER")) send("VER = 1.4.0.0");
            else if (key.equals("ULK")) { send("ULK = LOCKED"); send("CHG = 0x5A3C"); }
            else if (key.equals("RSP")) { send("RSP = 0"); send("ULK = LOCKED"); } // every code refused
            else if (key.equals("CAP")) send("CAP = STARTED");
            else if (key.matches("FCMOBILE|PASSFAIL|USBVIDEO")) send(w[0] + " = disabled"); // no licence
            else if (w.length == 2) send(key + " = " + w[1]); // sets and ECH are echoed
            else send("??" + key + "??");
        }

        /** One 'N' frame: start mark, sequence, type, LE length, payload, end mark, sequence, type. */
        private void send(String text) {
            byte[] payload = text.getBytes(StandardCharsets.US_ASCII);
            // The length is the payload plus two 8-byte marks and a 4-byte length field, which is
            // 20 bytes. Little-endian order applies to putInt.
            ByteBuffer b = ByteBuffer.allocate(payload.length + 20).order(ByteOrder.LITTLE_ENDIAN);
            b.put("\\\\--001N".getBytes(StandardCharsets.US_ASCII)).putInt(payload.length).put(payload);
            b.put("--//001N".getBytes(StandardCharsets.US_ASCII));
            comPort_DataReceived(this, b);
        }
    }

    /** Stands in for SCFIOStreamDiscovery, holding one stream already named by its serial. */
    static class OneStream extends DiscoveryBase<SCFIOStream> {
        OneStream(SCFIOStream s) { AddItem(s); }
    }

    private DolphinDeviceHost discoverHost() {
        FakeScope usb = new FakeScope();
        usb.Open();
        SCFIOStream stream = new SCFIOStream(usb);
        // The serial set here is what dev.getName is expected to return after discovery.
        stream.setSerialNumber("FC12345678");

        DolphinDevInterfaceDiscovery disco = new DolphinDevInterfaceDiscovery(new OneStream(stream));
        List<DolphinDevInterface> found = new ArrayList<DolphinDevInterface>();
        for (DolphinDevInterface d : disco.GetAvailableDevices()) found.add(d);
        assertEquals(1, found.size());
        DolphinDevInterface dev = found.get(0);
        assertEquals("FC12345678", dev.getName());
        assertEquals(ConnectionType.USB, dev.getConnectionType());
        return new DolphinDeviceHost(dev);
    }

    @Test
    public void streamBecomesIdentifiedFiberChekWhoseUnlockIsRefused() {
        DolphinDeviceHost host = discoverHost();
        assertEquals(DolphinHardwareType.FiberChek, host.getHardwareType());
        assertEquals("FiberChek", host.getModelInfo());
        assertTrue(host.Echo("PING", 2000)); // echo parsed by the Dolphin processor
        // ULK is answered LOCKED with a challenge, and every RSP is answered 0 followed by LOCKED,
        // so unlocking fails.
        assertFalse(host.TryUnlock());
        assertFalse(host.getIsUnlocked());
        // FCMOBILE is answered disabled.
        assertFalse(host.getIsFCMobileEnabled());
    }

    @Test
    public void captureStartedReachesListeners() throws Exception {
        DolphinDeviceHost host = discoverHost();
        final CountDownLatch started = new CountDownLatch(1);
        host.CaptureStartedMsgReceived().AddHandler(new IEventHandlerT<EventArgsT<Character>>() {
            @Override public void Invoke(Object sender, EventArgsT<Character> e) { started.countDown(); }
        });
        host.Capture();
        // CAP is answered CAP = STARTED from the device thread, so the test waits up to 2 seconds
        // for the handler.
        assertTrue(started.await(2, TimeUnit.SECONDS));
    }
}
