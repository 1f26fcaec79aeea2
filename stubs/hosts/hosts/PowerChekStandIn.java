package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.devices.bluetooth.BluetoothDiscoveryInfo;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStream;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStreamDiscovery;
import com.daldevex.fit.dotnet.Half;
import com.daldevex.fit.fcmobile.application.settings.IBluetooth;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.usbpowermeter.PowerChekDeviceHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the handheld power meter that PowerChekDeviceHost drives, reached over Bluetooth
 * as the app reaches one: a bonded device of class 0x800114 named "PowerChek-…", entered in the
 * app's paired-device list, whose RFCOMM socket (the one BluetoothIOStreamDiscovery opens) is
 * carried by Robolectric's BluetoothSocket shadow. The meter's side of that socket runs here on one
 * thread: 12-byte requests (4-byte header + 8-byte frame) in, 20-byte replies (4-byte header +
 * 16-byte frame) out, as PowerChekMessageProcessor, PowerChekBTStream and PowerChekBTDriver
 * define them. Replies are computed from the meter's state and the optical input it is given
 * (setInput); the meter's keys are freeze(), unfreeze() and store(). The unlock handshake is
 * checked against the meter's serial number and last challenge. Switching Bluetooth off records
 * the setting and the status reply; the radio is not switched off, so the link stays up.
 *
 * Attach: AppStarter's -Dattach=powerChek, or PowerChekStandIn.attach() from a test.
 */
public class PowerChekStandIn
{
    public static final String ADDRESS = "00:1A:7D:0A:42:17";
    public static final String NAME = "PowerChek-042";

    private static PowerChekStandIn _current;

    // Identity
    private final int _serial = 0x00A1B2C3;
    private final int _productCode = 893, _productNumber = 42;
    private byte[] _challenge = new byte[4];
    private final Random _random = new Random();

    // Optical input and measurement state
    private double _inputDbm = -12.5;
    private int _sourceWavelength = 1310;
    private int _sourceFrequency = 0;
    private int _wavelength = 1310;
    private boolean _autoWavelength;
    private int _units = 1; // 0 dB, 1 dBm, 2 mW
    private final TreeMap<Integer, Double> _references = new TreeMap<Integer, Double>();
    private final TreeMap<Integer, Double> _lowLimits = new TreeMap<Integer, Double>();
    private byte[] _frozen; // the 16-byte reading frame while frozen, else null
    private final List<byte[]> _stored = new ArrayList<byte[]>();

    // Tips
    private final List<Object[]> _tips = new ArrayList<Object[]>(); // {name, offset}
    private int _selectedTip;
    private float _newTipOffset;
    private int _newTipLength;
    private final StringBuilder _newTipName = new StringBuilder();

    // Switches
    private boolean _bluetoothEnabled = true;
    private boolean _autoPowerOffDisabled;

    private final ConcurrentLinkedQueue<byte[]> _events = new ConcurrentLinkedQueue<byte[]>();
    private volatile boolean _running = true;
    private final FCMobileApp _app = FCMobileApp.getCurrent();
    // Resolved once on attach: the container's lock is held while the app builds a page whose
    // constructor waits on this meter's reply (Import), so the meter's thread must not take it.
    private BluetoothIOStreamDiscovery _discovery;
    private BluetoothSocket _socket;
    private final Thread _thread;
    private int _requests;

    private PowerChekStandIn()
    {
        for (int wl : new int[] { 850, 1310, 1550 })
        {
            _references.put(wl, 0.0);
            _lowLimits.put(wl, -50.0);
        }
        _tips.add(new Object[] { "SC", 0.0f });
        _tips.add(new Object[] { "LC", 0.5f });
        _thread = new Thread(this::run, "PowerChekStandIn");
        _thread.setDaemon(true);
    }

    /** Does the host's part (Bluetooth on, the meter bonded and in the app's paired list) and powers the meter on. */
    public static PowerChekStandIn attach()
    {
        // Each test boots a new app in the same class loader: a meter attached to an earlier app is powered off.
        if (_current != null && _current._app == FCMobileApp.getCurrent())
            return _current;
        if (_current != null)
            _current._running = false;
        _current = new PowerChekStandIn();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, PowerChekDeviceHost.BLUETOOTH_ID.hashCode())));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);

        // The app connects only to devices paired on its Bluetooth settings page.
        IBluetooth settings = container().Resolve(IBluetooth.class);
        settings.addPairedDevice(new BluetoothDiscoveryInfo(PowerChekDeviceHost.BLUETOOTH_ID, ADDRESS, NAME));
        settings.savePairedDevices();

        _current._discovery = container().Resolve(BluetoothIOStreamDiscovery.class);
        _current._thread.start();
        return _current;
    }

    public static PowerChekStandIn get()
    {
        return _current;
    }

    private static IUnityContainer container()
    {
        return FCMobileApp.getCurrent().getContainer(RuntimeEnvironment.getApplication());
    }

    // ---- what the test gives the meter and reads back from it ----

    /** The light at the meter's port: power in dBm, the source's wavelength and modulation (0 = CW). */
    public synchronized void setInput(double dBm, int wavelength, int frequencyHz)
    {
        _inputDbm = dBm;
        _sourceWavelength = wavelength;
        _sourceFrequency = frequencyHz;
    }

    /** The meter's freeze key: holds the current reading and tells the app. */
    public synchronized void freeze()
    {
        _frozen = readingFrame((byte) 0xC2, true);
        _events.add(_frozen.clone());
    }

    public synchronized void unfreeze()
    {
        _frozen = null;
        _events.add(frame((byte) 0xC2, (byte) 1));
    }

    /** The meter's store key: keeps the current reading in its memory and tells the app. */
    public synchronized void store()
    {
        byte[] stored = readingFrame((byte) 0x86, false);
        _stored.add(stored);
        byte[] event = stored.clone();
        event[0] = (byte) 0xC3;
        event[15] = 1;
        _events.add(event);
    }

    public synchronized int getStoredCount()
    {
        return _stored.size();
    }

    public synchronized List<String> getTipNames()
    {
        List<String> names = new ArrayList<String>();
        for (Object[] tip : _tips)
            names.add((String) tip[0]);
        return names;
    }

    public synchronized int getSelectedTip()
    {
        return _selectedTip;
    }

    public synchronized int getUnits()
    {
        return _units;
    }

    public synchronized int getWavelength()
    {
        return _wavelength;
    }

    public synchronized double getReference(int wavelength)
    {
        Double ref = _references.get(wavelength);
        return ref == null ? 0 : ref;
    }

    public synchronized boolean getIsBluetoothEnabled()
    {
        return _bluetoothEnabled;
    }

    public synchronized boolean getIsAutoPowerOffDisabled()
    {
        return _autoPowerOffDisabled;
    }

    /** Requests answered so far. */
    public synchronized int getRequestCount()
    {
        return _requests;
    }

    // ---- the meter's side of the RFCOMM link ----

    private void run()
    {
        byte[] request = new byte[12];
        while (_running)
        {
            try
            {
                BluetoothSocket socket = findSocket();
                if (socket != _socket)
                    _socket = socket;
                if (_socket == null || !_socket.isConnected())
                {
                    Thread.sleep(20);
                    continue;
                }
                ShadowBluetoothSocket shadow = shadowOf(_socket);
                InputStream in = shadow.getOutputStreamSink();
                OutputStream out = shadow.getInputStreamFeeder();
                byte[] event;
                while ((event = _events.poll()) != null)
                    send(out, event);
                if (in.available() >= request.length)
                {
                    int n = 0;
                    while (n < request.length)
                        n += in.read(request, n, request.length - n);
                    byte[] body = new byte[8];
                    System.arraycopy(request, 4, body, 0, 8);
                    for (byte[] reply : handle(body))
                        send(out, reply);
                }
                else
                    Thread.sleep(5);
            }
            catch (IOException e)
            {
                // The app closed this link; wait for the next socket it opens.
                _socket = null;
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /** The socket the app's Bluetooth discovery opened to this meter, if it holds one. */
    private BluetoothSocket findSocket()
    {
        for (BluetoothIOStream stream : _discovery.GetAvailableItems())
        {
            if (ADDRESS.equals(stream.getName()))
                return ReflectionHelpers.getField(stream, "_connection");
        }
        return null;
    }

    private static void send(OutputStream out, byte[] frame) throws IOException
    {
        byte[] packet = new byte[20];
        packet[1] = (byte) 0x91;
        packet[2] = 0x01;
        System.arraycopy(frame, 0, packet, 4, 16);
        out.write(packet);
        out.flush();
    }

    private static byte[] frame(byte id, byte record, int... payload)
    {
        byte[] f = new byte[16];
        f[0] = id;
        f[1] = record;
        for (int i = 0; i < payload.length; i++)
            f[2 + i] = (byte) payload[i];
        return f;
    }

    private static void putInt16(byte[] f, int index, int value)
    {
        f[index] = (byte) value;
        f[index + 1] = (byte) (value >> 8);
    }

    private static void putFloat(byte[] f, int index, double value)
    {
        int bits = Float.floatToIntBits((float) value);
        for (int i = 0; i < 4; i++)
            f[index + i] = (byte) (bits >> (8 * i));
    }

    private static int int16(byte[] f, int index)
    {
        return (f[index] & 0xFF) | ((f[index + 1] & 0xFF) << 8);
    }

    /** Hundredths as the app writes them: sign byte (1 = negative), whole part, hundredths. */
    private static double readDouble(byte[] f, int index)
    {
        double d = (f[index + 1] & 0xFF) + (f[index + 2] & 0xFF) / 100.0;
        return f[index] == 0 ? d : -d;
    }

    /** Reading layout: reading and reference as floats, wavelength, frequency, flags. */
    private byte[] readingFrame(byte id, boolean frozen)
    {
        int wl = _autoWavelength ? _sourceWavelength : _wavelength;
        // Off the source's wavelength the detector is read with the wrong calibration: 1 dB per 100 nm.
        double power = _inputDbm - Math.abs(wl - _sourceWavelength) / 100.0;
        double ref = getReference(wl);
        byte[] f = new byte[16];
        f[0] = id;
        f[1] = 1;
        // Live readings in dB come relative to the reference; stored ones keep the absolute power.
        putFloat(f, 2, _units == 0 && id != (byte) 0x86 ? power - ref : power);
        putFloat(f, 6, ref);
        putInt16(f, 10, wl);
        putInt16(f, 12, _sourceFrequency);
        f[14] = (byte) ((_units == 0 ? 0x01 : 0) | (_autoWavelength ? 0x02 : 0) | (_units == 2 ? 0x04 : 0)
                | (frozen ? 0x08 : 0));
        return f;
    }

    private static byte[] unlockResponse(byte[] serial, byte[] challenge)
    {
        byte[] r = new byte[7];
        for (int i = 7; i > 0; i--)
            r[7 - i] = (byte) (serial[i - 1] ^ challenge[i % 4]);
        byte t = r[0];
        r[0] = r[6];
        r[6] = t;
        return r;
    }

    private synchronized List<byte[]> handle(byte[] q)
    {
        _requests++;
        List<byte[]> replies = new ArrayList<byte[]>();
        byte id = q[0];
        switch (id & 0xFF)
        {
            case 0x78: // serial number, big-endian
                replies.add(frame(id, (byte) 1, _serial >>> 24, _serial >>> 16, _serial >>> 8, _serial));
                break;
            case 0x81: // unlock challenge
                _random.nextBytes(_challenge);
                replies.add(frame(id, (byte) 1, _challenge[0], _challenge[1], _challenge[2], _challenge[3]));
                break;
            case 0x82: // unlock response
            {
                byte[] serial = new byte[7];
                serial[0] = (byte) (_serial >>> 24);
                serial[1] = (byte) (_serial >>> 16);
                serial[2] = (byte) (_serial >>> 8);
                serial[3] = (byte) _serial;
                byte[] given = new byte[7];
                System.arraycopy(q, 1, given, 0, 7);
                boolean ok = java.util.Arrays.equals(given, unlockResponse(serial, _challenge));
                replies.add(frame(id, (byte) 1, ok ? 1 : 0));
                break;
            }
            case 0x72: // device type: PowerChek
                replies.add(frame(id, (byte) 1, 13));
                break;
            case 0x70: // firmware 1.4.2 rev 318
                replies.add(frame(id, (byte) 1, 1, 4, 2, 318 & 0xFF, 318 >> 8));
                break;
            case 0x73: // power level
                replies.add(frame(id, (byte) 80));
                break;
            case 0x74: // manufacturing date
                replies.add(frame(id, (byte) 1, 3, 14, 2019 & 0xFF, 2019 >> 8));
                break;
            case 0x76: // product info
                replies.add(frame(id, (byte) 1, _productCode & 0xFF, _productCode >> 8, _productNumber & 0xFF,
                        _productNumber >> 8));
                break;
            case 0x87: // Bluetooth name, one record (fewer than 14 characters)
            {
                byte[] f = frame(id, (byte) 1, NAME.length());
                System.arraycopy(NAME.getBytes(StandardCharsets.US_ASCII), 0, f, 3, NAME.length());
                replies.add(f);
                break;
            }
            case 0x79: // Bluetooth module info, seven records
            {
                String addr = ADDRESS.replace(":", "");
                byte[] r1 = frame(id, (byte) 1, addr.length());
                System.arraycopy(addr.getBytes(StandardCharsets.US_ASCII), 0, r1, 3, addr.length());
                replies.add(r1);
                String ctrl = "SPP-MODULE";
                byte[] r2 = frame(id, (byte) 2, ctrl.length());
                System.arraycopy(ctrl.getBytes(StandardCharsets.US_ASCII), 0, r2, 3, ctrl.length());
                replies.add(r2);
                for (int k = 3; k <= 5; k++)
                    replies.add(frame(id, (byte) k));
                replies.add(frame(id, (byte) 6, 0, 0, 0, 0, 0, 2, 1));
                String build = "B2019";
                byte[] r7 = frame(id, (byte) 7, build.length());
                System.arraycopy(build.getBytes(StandardCharsets.US_ASCII), 0, r7, 3, build.length());
                replies.add(r7);
                break;
            }
            case 0x80: // Bluetooth status: 0 off, 1 on, 2 connected
                replies.add(frame(id, (byte) 1, _bluetoothEnabled ? 2 : 0));
                break;
            case 0xAB: // Bluetooth on/off
                _bluetoothEnabled = q[1] != 0;
                replies.add(frame(id, (byte) 1, _bluetoothEnabled ? 1 : 0));
                break;
            case 0xAE: // auto power off disabled (answers 4 when disabled)
                _autoPowerOffDisabled = q[1] != 0;
                replies.add(frame(id, (byte) 1, _autoPowerOffDisabled ? 4 : 0));
                break;
            case 0xB3: // heartbeat
                replies.add(frame(id, (byte) 1));
                break;
            case 0xAC: // echo
            {
                byte[] f = frame(id, (byte) 1);
                System.arraycopy(q, 1, f, 2, 7);
                replies.add(f);
                break;
            }
            case 0x11: // reading
                replies.add(readingFrame(id, false));
                break;
            case 0xC0: // frozen reading, or a frame without the frozen flag
                replies.add(_frozen != null ? withId(_frozen, id) : frame(id, (byte) 1));
                break;
            case 0x20: // set wavelength
                _wavelength = int16(q, 1);
                replies.add(wavelengthFrame());
                break;
            case 0x21:
                replies.add(wavelengthFrame());
                break;
            case 0x22: // auto wavelength
                _autoWavelength = q[1] != 0;
                replies.add(frame(id, (byte) 1, _autoWavelength ? 1 : 0));
                break;
            case 0x26: // stored wavelengths: six in the first record, the rest in the second
            {
                List<Integer> wls = new ArrayList<Integer>(_references.keySet());
                byte[] r1 = frame(id, (byte) 1, wls.size());
                for (int i = 0; i < wls.size() && i < 6; i++)
                    putInt16(r1, 3 + 2 * i, wls.get(i));
                replies.add(r1);
                if (wls.size() > 6)
                {
                    byte[] r2 = frame(id, (byte) 2);
                    for (int i = 6; i < wls.size(); i++)
                        putInt16(r2, 2 + 2 * (i - 6), wls.get(i));
                    replies.add(r2);
                }
                break;
            }
            case 0x23: // add stored wavelength (ten at most)
            {
                int wl = int16(q, 1);
                boolean ok = _references.containsKey(wl) || _references.size() < 10;
                if (ok && !_references.containsKey(wl))
                {
                    _references.put(wl, 0.0);
                    _lowLimits.put(wl, -50.0);
                }
                replies.add(frame(id, (byte) 1, ok ? 1 : 0));
                break;
            }
            case 0x24: // delete stored wavelength
            {
                int wl = int16(q, 1);
                boolean ok = _references.remove(wl) != null;
                _lowLimits.remove(wl);
                replies.add(frame(id, (byte) 1, ok ? 1 : 0));
                break;
            }
            case 0x43: // set reference: the power now measured at the current wavelength
            {
                int wl = _autoWavelength ? _sourceWavelength : _wavelength;
                if (_references.containsKey(wl))
                {
                    _references.put(wl, _inputDbm - Math.abs(wl - _sourceWavelength) / 100.0);
                }
                replies.add(frame(id, (byte) 1));
                break;
            }
            case 0x42: // reference mode on/off
                _units = q[1] != 0 ? 0 : (_units == 0 ? 1 : _units);
                replies.add(frame(id, (byte) 1));
                break;
            case 0x41: // units: 0 dB, 1 dBm, 2 mW
            {
                boolean ok = q[1] >= 0 && q[1] <= 2;
                if (ok)
                    _units = q[1];
                replies.add(frame(id, (byte) 1, ok ? 1 : 0));
                break;
            }
            case 0x45: // set a wavelength's reference
            case 0x47: // set a wavelength's low limit
            {
                int wl = int16(q, 1);
                boolean ok = _references.containsKey(wl);
                if (ok)
                    ((id & 0xFF) == 0x45 ? _references : _lowLimits).put(wl, readDouble(q, 3));
                replies.add(frame(id, (byte) 1, ok ? 1 : 0));
                break;
            }
            case 0x46: // get a wavelength's reference (float at 3)
            case 0x48: // get a wavelength's low limit (float at 4)
            {
                int wl = int16(q, 1);
                Double v = ((id & 0xFF) == 0x46 ? _references : _lowLimits).get(wl);
                byte[] f = frame(id, (byte) 1, v != null ? 1 : 0);
                if (v != null)
                    putFloat(f, (id & 0xFF) == 0x46 ? 3 : 4, v);
                replies.add(f);
                break;
            }
            case 0x84: // stored value count
                replies.add(frame(id, (byte) 1, _stored.size() & 0xFF, _stored.size() >> 8));
                break;
            case 0x86: // stored value, 1-based
            {
                int index = q[1] & 0xFF;
                if (index >= 1 && index <= _stored.size())
                    replies.add(_stored.get(index - 1).clone());
                break;
            }
            case 0x85: // clear stored values
                _stored.clear();
                replies.add(frame(id, (byte) 1));
                break;
            case 0x31: // tips: a count record, then one record per tip
            {
                replies.add(frame(id, (byte) 1, _tips.size()));
                for (int k = 0; k < _tips.size(); k++)
                {
                    byte[] f = frame(id, (byte) (k + 2));
                    byte[] name = ((String) _tips.get(k)[0]).getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(name, 0, f, 2, Math.min(12, name.length));
                    putInt16(f, 14, Half.halfToShortBits((Float) _tips.get(k)[1]));
                    replies.add(f);
                }
                break;
            }
            case 0x27: // select tip
            {
                boolean ok = q[1] >= 0 && q[1] < _tips.size();
                if (ok)
                    _selectedTip = q[1];
                replies.add(frame(id, (byte) 1, ok ? 1 : 0));
                break;
            }
            case 0x28:
                replies.add(frame(id, (byte) 1, _selectedTip));
                break;
            case 0x29: // add tip in three parts: offset and name length, then six name characters twice
            {
                boolean ok = true;
                if (q[1] == 1)
                {
                    ok = _tips.size() < 10;
                    int bits = (q[2] & 0xFF) | (q[3] & 0xFF) << 8 | (q[4] & 0xFF) << 16 | (q[5] & 0xFF) << 24;
                    _newTipOffset = Float.intBitsToFloat(bits);
                    _newTipLength = Math.min(12, q[6]);
                    _newTipName.setLength(0);
                }
                else
                {
                    _newTipName.append(new String(q, 2, 6, StandardCharsets.US_ASCII));
                    if (q[1] == 3)
                        _tips.add(new Object[] {
                                _newTipName.substring(0, Math.min(_newTipLength, _newTipName.length())).trim(),
                                _newTipOffset });
                }
                replies.add(frame(id, q[1], ok ? 1 : 0));
                break;
            }
            case 0x30: // delete all tips
                _tips.clear();
                _selectedTip = 0;
                replies.add(frame(id, (byte) 1, 1));
                break;
            case 0xB2: // screen calibration: started, then complete
                replies.add(frame(id, (byte) 1, 1));
                replies.add(frame(id, (byte) 2, 1));
                break;
            default: // boot (0xAA) and anything unknown: no answer
                break;
        }
        return replies;
    }

    private byte[] wavelengthFrame()
    {
        return frame((byte) 0x21, (byte) 1, _wavelength & 0xFF, _wavelength >> 8);
    }

    private static byte[] withId(byte[] f, byte id)
    {
        byte[] c = f.clone();
        c[0] = id;
        return c;
    }
}
