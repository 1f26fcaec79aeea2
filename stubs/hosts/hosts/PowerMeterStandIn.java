package hosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a USB HID optical power meter (VP-60 or VP-80, VID 03EB PID 2013) plugged into port
 * A of the PACU hub, which relays its HID reports to the app's TCP port 5004 unchanged (no
 * header). It speaks the device side of the meter protocol as the app's usbpowermeter code
 * (HIDMessageConverter, HIDInputStreamAdapter, ParsedReadingValue, ParsedStoredValue) defines it:
 * requests are 1 to 8 raw bytes whose first byte names the command; every reply is an 8-byte
 * report sent on its own. It keeps a serial number, answers the unlock challenge (the unlock
 * reply says whether the response matches its serial and challenge), reports its type and
 * firmware version, and computes each reading from the light it is given (power in dBm,
 * wavelength, modulation) and its own settings: wavelength or auto-wavelength, reference per
 * wavelength and reference mode, threshold, stored wavelengths (at most 10) and readings stored
 * in its memory by its own Store key. Its buttons can be pressed.
 */
public class PowerMeterStandIn implements Runnable
{
    public static final int VP_60 = 2, VP_80 = 6;
    public static final int PORT_A = 5004;
    /** Reports go out at least this far apart so that the app reads each one on its own. */
    private static final long REPORT_GAP_MS = 40;

    /** The meter PacuStandIn.attach() put on port A, or null. */
    public static volatile PowerMeterStandIn current;

    private final int _type;
    private final byte[] _serial = { 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, 0x01 };
    private final byte[] _challenge = new byte[4];
    private boolean _unlocked;
    // the light at the input
    private double _inputDbm = -12.5;
    private int _inputNm = 1310, _inputHz = 270;
    // the meter's settings
    private int _wavelength = 1310;
    private boolean _auto, _refMode, _permMode;
    private double _threshold;
    private final List<Integer> _storedWavelengths = new ArrayList<Integer>(Arrays.asList(850, 1300, 1310, 1490, 1550));
    private final Map<Integer, Double> _references = new HashMap<Integer, Double>();
    private final List<double[]> _storedValues = new ArrayList<double[]>();

    private volatile boolean _connecting, _closed;
    private volatile Socket _socket;
    private long _lastReport;
    private int _port;

    public PowerMeterStandIn(int deviceType)
    {
        _type = deviceType;
    }

    /** Starts connecting to the app at the given port (again after a drop) unless already doing so. */
    public synchronized void connect(int port)
    {
        if (_connecting || _closed)
            return;
        _connecting = true;
        _port = port;
        Thread t = new Thread(this, "PowerMeterStandIn");
        t.setDaemon(true);
        t.start();
    }

    public void close()
    {
        _closed = true;
        try { if (_socket != null) _socket.close(); } catch (IOException e) { }
    }

    /** The light at the meter's input. hz 0 is unmodulated light, which auto-wavelength cannot identify. */
    public synchronized void setInput(double dbm, int nm, int hz)
    {
        _inputDbm = dbm;
        _inputNm = nm;
        _inputHz = hz;
    }

    /** The meter's own Store key: the current reading goes into its memory. */
    public synchronized void storeReading()
    {
        _storedValues.add(new double[] { currentWavelength(), currentHz(), _refMode ? 1 : 0, currentValue() });
    }

    /** Presses a button on the meter and releases it after the given time. */
    public void pressButton(long millis) throws IOException
    {
        report(new byte[] { 0x31 });
        PacuStandIn.sleep(millis);
        report(new byte[] { 0x30 });
    }

    public synchronized List<Integer> getStoredWavelengths() { return new ArrayList<Integer>(_storedWavelengths); }
    public synchronized double getThreshold() { return _threshold; }
    public synchronized int getStoredValueCount() { return _storedValues.size(); }
    public synchronized int getWavelength() { return currentWavelength(); }
    public synchronized Double getReference(int nm) { return _references.get(nm); }

    @Override
    public void run()
    {
        while (!_closed)
        {
            try (Socket socket = new Socket("127.0.0.1", _port))
            {
                _socket = socket;
                socket.setTcpNoDelay(true);
                // A link the app never speaks on was not taken up: drop it after 3 s and retry.
                socket.setSoTimeout(3000);
                serve(socket.getInputStream(), socket.getOutputStream());
            }
            catch (IOException e)
            {
                // not listening, dropped, or not taken up: connect again
            }
            PacuStandIn.sleep(500);
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf)) >= 0)
        {
            // taken up: the app may now be quiet as long as it likes
            _socket.setSoTimeout(0);
            // Requests carry no length: several may arrive in one read, each as long as its command.
            for (int i = 0; i < n; )
            {
                int len = Math.min(requestLength(buf[i]), n - i);
                byte[] request = Arrays.copyOfRange(buf, i, i + len);
                i += len;
                for (byte[] reply : answer(request))
                    report(reply);
            }
        }
    }

    private static int requestLength(byte id)
    {
        switch (id)
        {
            case (byte) 0x82: return 8;
            case 0x20: case 0x23: case 0x24: return 3;
            case 0x22: case 0x29: case 0x42: case (byte) 0x86: return 2;
            case 0x40: case 0x51: case 0x52: case 0x53: case 0x54: case 0x55: case 0x56: case 0x57: case 0x58: return 4;
            default: return 1;
        }
    }

    /** The reports the meter sends for one request (none for requests it does not know). */
    synchronized List<byte[]> answer(byte[] r)
    {
        List<byte[]> out = new ArrayList<byte[]>();
        switch (r[0])
        {
            case (byte) 0x80:
                out.add(concat(new byte[] { (byte) 0x80 }, _serial));
                break;
            case (byte) 0x81:
                new java.util.Random().nextBytes(_challenge);
                out.add(concat(new byte[] { (byte) 0x81 }, _challenge));
                break;
            case (byte) 0x82:
                _unlocked = r.length == 8 && Arrays.equals(Arrays.copyOfRange(r, 1, 8), expectedResponse());
                out.add(new byte[] { (byte) 0x82, (byte) (_unlocked ? 1 : 0) });
                break;
            case 0x70:
                out.add(new byte[] { 0x71, 1, 5 });
                break;
            case 0x72:
                out.add(new byte[] { 0x72, (byte) _type });
                break;
            case 0x73:
                out.add(new byte[] { 0x73, 3 });
                break;
            case 0x10:
                // The meter measures only once unlocked.
                if (_unlocked)
                    out.addAll(reading());
                break;
            case 0x20:
                if (r.length == 3)
                    _wavelength = word(r, 1);
                out.add(new byte[] { 0x21, (byte) (currentWavelength() >> 8), (byte) currentWavelength() });
                break;
            case 0x21:
                out.add(new byte[] { 0x21, (byte) (currentWavelength() >> 8), (byte) currentWavelength() });
                break;
            case 0x22:
                _auto = r.length > 1 && r[1] == 1;
                out.add(new byte[] { 0x22, (byte) (_auto ? 1 : 0) });
                break;
            case 0x29:
                _permMode = r.length > 1 && r[1] == 1;
                out.add(new byte[] { 0x29, (byte) (_permMode ? 1 : 0) });
                break;
            case 0x26:
                out.addAll(storedWavelengths());
                break;
            case 0x23:
            {
                boolean ok = r.length == 3 && _storedWavelengths.size() < 10 && !_storedWavelengths.contains(word(r, 1));
                if (ok)
                    _storedWavelengths.add(word(r, 1));
                out.add(new byte[] { 0x23, (byte) (ok ? 1 : 0) });
                break;
            }
            case 0x24:
            {
                boolean ok = r.length == 3 && _storedWavelengths.remove(Integer.valueOf(word(r, 1)));
                out.add(new byte[] { 0x24, (byte) (ok ? 1 : 0) });
                break;
            }
            case 0x40:
                if (r.length == 4)
                    _threshold = (r[1] == 0 ? 1 : -1) * (r[2] + r[3] / 100.0);
                out.add(threshold());
                break;
            case 0x41:
                out.add(threshold());
                break;
            case 0x42:
                _refMode = r.length > 1 && r[1] == 1;
                out.add(new byte[] { 0x42 });
                break;
            case 0x43:
                // The reference at this wavelength is the power measured now.
                _references.put(currentWavelength(), measuredDbm());
                out.add(new byte[] { 0x43 });
                break;
            case (byte) 0x84:
                out.add(new byte[] { (byte) 0x84, (byte) _storedValues.size() });
                break;
            case (byte) 0x86:
            {
                int index = r.length > 1 ? (r[1] & 0xFF) : 0;
                if (index >= 1 && index <= _storedValues.size())
                {
                    double[] v = _storedValues.get(index - 1);
                    int hundredths = (int) Math.round(Math.abs(v[3]) * 100);
                    out.add(new byte[] { (byte) 0x86, (byte) ((int) v[0] >> 8), (byte) v[0], (byte) (v[1] / 10), (byte) v[2],
                            (byte) (v[3] < 0 ? 1 : 0), (byte) (hundredths / 100), (byte) (hundredths % 100) });
                }
                break;
            }
            case (byte) 0x85:
                _storedValues.clear();
                out.add(new byte[] { (byte) 0x85 });
                break;
            default:
                break;
        }
        return out;
    }

    private byte[] expectedResponse()
    {
        byte[] e = new byte[7];
        for (int i = 7; i > 0; i--)
            e[7 - i] = (byte) (_serial[i - 1] ^ _challenge[i % 4]);
        byte t = e[0];
        e[0] = e[6];
        e[6] = t;
        return e;
    }

    private int currentWavelength()
    {
        return _auto ? _inputNm : _wavelength;
    }

    private int currentHz()
    {
        return _inputHz;
    }

    /**
     * The power the meter reads in dBm: the photodiode is calibrated at its set wavelength and its
     * responsivity grows with wavelength, so light at another wavelength reads off by
     * 10·log10(λin/λset).
     */
    private double measuredDbm()
    {
        return _inputDbm + 10 * Math.log10((double) _inputNm / currentWavelength());
    }

    /** dBm, or dB against this wavelength's reference in reference mode. */
    private double currentValue()
    {
        Double ref = _references.get(currentWavelength());
        return _refMode ? measuredDbm() - (ref == null ? 0 : ref) : measuredDbm();
    }

    private List<byte[]> reading()
    {
        double value = Math.max(-99.9999, Math.min(99.9999, currentValue()));
        int tenThousandths = (int) Math.round(Math.abs(value) * 10000);
        boolean exceeded = _threshold != 0 && value < _threshold;
        int nm = currentWavelength();
        return Arrays.asList(
                new byte[] { 0x11, (byte) (value < 0 ? 1 : 0), 25, 0, (byte) (tenThousandths / 10000),
                        (byte) (tenThousandths / 100 % 100), (byte) (tenThousandths % 100), (byte) (currentHz() / 10) },
                new byte[] { 0x12, 0, (byte) (nm >> 8), (byte) nm, (byte) (exceeded ? 1 : 0), (byte) (_auto ? 1 : 0),
                        (byte) (_refMode ? 1 : 0), 0 });
    }

    /** Count, then the wavelengths as big-endian words over three reports (3 + 3.5 + 3.5 words). */
    private List<byte[]> storedWavelengths()
    {
        byte[] all = new byte[22];
        all[0] = 0x26;
        all[1] = (byte) _storedWavelengths.size();
        for (int i = 0; i < _storedWavelengths.size(); i++)
        {
            all[2 + 2 * i] = (byte) (_storedWavelengths.get(i) >> 8);
            all[3 + 2 * i] = (byte) (int) _storedWavelengths.get(i);
        }
        return Arrays.asList(Arrays.copyOfRange(all, 0, 8),
                concat(new byte[] { 0x27 }, Arrays.copyOfRange(all, 8, 15)),
                concat(new byte[] { 0x28 }, Arrays.copyOfRange(all, 15, 22)));
    }

    private byte[] threshold()
    {
        int hundredths = (int) Math.round(Math.abs(_threshold) * 100);
        return new byte[] { 0x41, (byte) (_threshold < 0 ? 1 : 0), (byte) (hundredths / 100), (byte) (hundredths % 100), 0 };
    }

    /** Sends one 8-byte report, apart from the one before it. */
    private synchronized void report(byte[] data) throws IOException
    {
        Socket socket = _socket;
        if (socket == null)
            return;
        long wait = _lastReport + REPORT_GAP_MS - System.currentTimeMillis();
        if (wait > 0)
            PacuStandIn.sleep(wait);
        OutputStream out = socket.getOutputStream();
        out.write(Arrays.copyOf(data, 8));
        out.flush();
        _lastReport = System.currentTimeMillis();
    }

    private static int word(byte[] b, int i)
    {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(a, 0, a.length);
        o.write(b, 0, b.length);
        return o.toByteArray();
    }
}
