package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import com.daldevex.fit.dotnet.Version;

/**
 * Stand-in for a FiberChek inspection microscope on Wi-Fi. attach() does the host's part through
 * Robolectric's shadows (Wi-Fi on, connected to an access point whose SSID names a FiberChek) and
 * connects to the app's microscope server at 127.0.0.1:5002, where it speaks the device side of
 * the SmartFiber protocol: 'N' text replies "KEY = VALUE", 'V' live frames, 'S' stills, 'F' feature
 * maps and the 'I' inspection XML, each in the framing SmartFiberMessageParser reads.
 *
 * Its video shows the fibre image it is given (system property microscope.image, any image file)
 * or a drawn end-face: grey field, bright cladding disc, darker core, and the defects it is given
 * (microscope.defects = "x,y,d;..." in micrometres from the fibre centre). Magnification, pan,
 * focus and the calibrations are its own state. Its licence flags (FCMobile, PassFail, USBVideo)
 * read as not enabled, and every licence code sent to it is refused.
 *
 * attachUsb() plugs it in on USB serial instead (158E:2001, with permission), its bulk traffic
 * carried by ShadowUsbSerialConnection; over USB the app reads the FCMobile licence from it.
 *
 * Its model is microscope.model: FiberChek (the default), or P5000i or Bufeo, the models the app
 * updates. As those it takes a firmware update: the upload (UPL: size and offset, then the raw
 * bytes, answered with their count and byte sum), the flash (FBI: 1 when the image is well-formed
 * Intel HEX of a version that keeps the licences, then it reports the version that the image
 * carries; 0 otherwise) and the reset (on Wi-Fi it drops its connection and connects again).
 */
public class MicroscopeStandIn implements Closeable
{
    public static final String SSID = "FiberChek-SIM";
    public static final String BSSID = "02:00:00:fc:00:01";
    public static final String SERIAL = "FC00012345";
    public static final String MODEL = "FiberChek";
    public static final String FIRMWARE = "1.4.2.2010";
    public static final int W = 320, H = 256;
    /** Scale of the low and high magnification views (nm per pixel). */
    public static final int LOW_NM = 1024, HIGH_NM = 512;

    private static MicroscopeStandIn _latest;
    private static int _UsbNumber = 20;

    private final Object _writeLock = new Object();
    private final Map<String, String> _settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final Map<Integer, Map<String, String>> _cals = new TreeMap<Integer, Map<String, String>>();
    private final Map<String, String> _profile = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final List<double[]> _defects = new CopyOnWriteArrayList<double[]>();
    private final List<String> _received = new CopyOnWriteArrayList<String>();
    private volatile BufferedImage _image;
    private volatile boolean _video, _closed;
    private final boolean _passFail = false; // the licence flags read as not enabled
    private volatile int _focusPos = 30; // the lens position; 100 is sharp
    private Socket _socket;
    private OutputStream _out;
    private int _seq;
    private UsbDevice _usbDevice;
    private final String _model = System.getProperty("microscope.model", MODEL);
    // Every model but the default FiberChek takes a firmware update.
    private final boolean _updates = !_model.equalsIgnoreCase(MODEL);
    private volatile String _firmware = FIRMWARE;
    // The firmware image being uploaded, and how many bytes of its current part are to come.
    private final ByteArrayOutputStream _upload = new ByteArrayOutputStream();
    private volatile int _uploadRemaining;
    private int _uploadSize, _uploadSum;

    /** Turns Wi-Fi on with the microscope's access point and connects the microscope to the app. */
    public static MicroscopeStandIn attach()
    {
        MicroscopeStandIn scope = fromProperties();
        turnOnWifi();
        scope.connect();
        _latest = scope;
        return scope;
    }

    /** Plugs the microscope in on USB serial: a device the app has permission for, its traffic to this stand-in. */
    public static MicroscopeStandIn attachUsb()
    {
        MicroscopeStandIn scope = fromProperties();
        UsbPort port = scope.new UsbPort();
        scope._out = port;
        scope._usbDevice = OrcaStandIn.buildDevice(String.format(Locale.US, "/dev/bus/usb/001/%03d", ++_UsbNumber), 0x2001, scope._model);
        ShadowUsbSerialConnection.plug(scope._usbDevice.getDeviceName(), port);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(scope._usbDevice, true);
        scope.startVideo();
        _latest = scope;
        return scope;
    }

    /** A microscope showing the image and defects the system properties give. */
    private static MicroscopeStandIn fromProperties()
    {
        MicroscopeStandIn scope = new MicroscopeStandIn();
        String image = System.getProperty("microscope.image", "");
        if (!image.isEmpty())
            scope.setImage(new File(image));
        for (String d : System.getProperty("microscope.defects", "").split(";"))
        {
            String[] v = d.split(",");
            if (v.length == 3)
                scope.addDefect(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
        }
        return scope;
    }

    public static MicroscopeStandIn getLatest()
    {
        return _latest;
    }

    /** The host's part: Wi-Fi enabled and connected to the microscope's access point. */
    public static void turnOnWifi()
    {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(wifi).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
    }

    public MicroscopeStandIn()
    {
        _settings.put("MAG", "LOW");
        _settings.put("OVERLAYMODE", "NONE");
        _settings.put("PNX", "0");
        _settings.put("PNY", "0");
        _settings.put("GREENTHRESHOLD", "5");
        _settings.put("YELLOWTHRESHOLD", "10");
        _settings.put("USP", "HS");
        _settings.put("SUPPORTSREPEATEDCAPTURE", "ON");
        _settings.put("SEL", "0");
        _settings.put("VID", "OFF");
        _settings.put("FIBERTRACKING", "OFF");
        // The analog (NTSC) output's fibre settings
        _settings.put("NTSCFIBERKIND", "Custom");
        _settings.put("NTSCCLADDINGDIAM", "250.0");
        _settings.put("NTSCUMPERPIXEL", "0.5");
        // Three calibrations; the third is inactive
        addCal(0, "SM 125", true, 0.50);
        addCal(1, "SM 125 APC", true, 0.52);
        addCal(2, "SM 250", false, 0.50);
    }

    private void addCal(int slot, String name, boolean active, double umPerPixel)
    {
        Map<String, String> cal = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        cal.put("NAME", name);
        cal.put("ACTIVE", active ? "ON" : "OFF");
        cal.put("UMPERPIXEL", String.format(Locale.US, "%.2f", umPerPixel));
        cal.put("SORTINDEX", String.valueOf(slot));
        cal.put("SUPPORTEDFIBERS", "1");
        _cals.put(slot, cal);
    }

    /** Shows this image (scaled to the frame, grey) instead of the drawn end-face. */
    public void setImage(File file)
    {
        try
        {
            _image = ImageIO.read(file);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(file.toString(), e);
        }
    }

    /** A defect at (x, y) micrometres from the fibre centre, of the given diameter in micrometres. */
    public void addDefect(double x, double y, double diameter)
    {
        _defects.add(new double[] { x, y, diameter });
    }

    /** Every command the app has sent, trimmed, in order. */
    public List<String> getReceived()
    {
        return _received;
    }

    public String getSetting(String key)
    {
        return _settings.get(key);
    }

    public Map<Integer, Map<String, String>> getCalibrations()
    {
        return _cals;
    }

    public boolean isVideoOn()
    {
        return _video;
    }

    /** Presses the capture button (BTN 0x4) or the magnification button (BTN 0x1). */
    public void pressButton(boolean capture)
    {
        notify("BTN = " + (capture ? "0x4" : "0x1"));
    }

    /** Connects to the app's microscope server, retrying while it is not listening yet. */
    public void connect()
    {
        open();
        startVideo();
    }

    private void open()
    {
        long end = System.currentTimeMillis() + 20000;
        while (_socket == null)
        {
            try
            {
                _socket = new Socket("127.0.0.1", 5002);
                _out = _socket.getOutputStream();
            }
            catch (IOException e)
            {
                if (System.currentTimeMillis() > end)
                    throw new IllegalStateException("the app does not listen on 5002", e);
                sleep(100);
            }
        }
        Thread reader = new Thread(new Runnable() {
            public void run() { readCommands(); }
        }, "MicroscopeStandIn-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void startVideo()
    {
        Thread video = new Thread(new Runnable() {
            public void run() { streamVideo(); }
        }, "MicroscopeStandIn-video");
        video.setDaemon(true);
        video.start();
    }

    /** The microscope leaves: its connection closes. */
    @Override
    public void close()
    {
        _closed = true;
        if (_usbDevice != null)
        {
            UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            shadowOf(usb).removeUsbDevice(_usbDevice);
            ShadowUsbSerialConnection.unplug(_usbDevice.getDeviceName());
        }
        try
        {
            if (_socket != null)
                _socket.close();
        }
        catch (IOException e)
        {
        }
    }

    private void readCommands()
    {
        try
        {
            InputStream in = _socket.getInputStream();
            StringBuilder line = new StringBuilder();
            int b;
            while ((b = in.read()) >= 0)
            {
                if (upload(b))
                    continue;
                if (b == '\r' || b == '\n')
                {
                    String cmd = line.toString().trim();
                    line.setLength(0);
                    if (!cmd.isEmpty())
                    {
                        _received.add(cmd);
                        if (Boolean.getBoolean("microscope.trace"))
                            System.out.println("microscope <- " + cmd);
                        answer(cmd);
                    }
                }
                else
                    line.append((char) b);
            }
        }
        catch (IOException e)
        {
            // closed
        }
        _video = false;
    }

    /**
     * The USB serial line: commands come in CR-framed as on Wi-Fi and are answered on a thread of
     * their own; what the microscope sends waits here until the host's next bulk read.
     */
    private class UsbPort extends UsbSerialLine
    {
        private final LinkedBlockingQueue<String> _commands = new LinkedBlockingQueue<String>();

        UsbPort()
        {
            Thread reader = new Thread(new Runnable() {
                public void run()
                {
                    try
                    {
                        while (!_closed)
                        {
                            String cmd = _commands.take();
                            _received.add(cmd);
                            answer(cmd);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // unplugged
                    }
                }
            }, "MicroscopeStandIn-usb");
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        protected void onCommand(String cmd)
        {
            _commands.add(cmd);
        }

        @Override
        protected boolean takeRaw(byte b)
        {
            return upload(b & 0xFF);
        }
    }

    /** Computes the reply to one command from the microscope's state. */
    void answer(String cmd)
    {
        String[] w = cmd.split("\\s+");
        String key = w[0].toUpperCase(Locale.US);
        String rest = cmd.substring(w[0].length()).trim();
        if (key.equals("SNO")) notify("SNO = " + SERIAL);
        else if (key.equals("MOD")) notify("MOD = " + _model);
        else if (key.equals("VER")) notify("VER = " + _firmware);
        else if (key.equals("LABEL")) notify("LABEL = C1524-0001");
        else if (key.equals("HW_ASM")) notify("HW_ASM = 1");
        else if (key.equals("HW_VER")) notify("HW_VER = 1");
        else if (key.equals("ULK")) notify("ULK = UNLOCKED"); // the device unlock (not a licence)
        else if (key.matches("FCMOBILE|PASSFAIL|USBVIDEO"))
            notify(w[0] + " = disabled"); // no licence; a code sent with it is refused
        else if (key.equals("ECH")) notify("ECH = " + rest);
        else if (key.equals("VID"))
        {
            if (!rest.isEmpty())
                _video = rest.equalsIgnoreCase("ON");
            notify("VID = " + (_video ? "ON" : "OFF"));
        }
        else if (key.equals("CAP")) capture();
        else if (key.equals("TST")) test();
        else if (key.equals("AUTOFOCUS")) autofocus();
        else if (key.equals("CAL")) calibration(w);
        else if (key.equals("ZON") && w.length > 3)
            echoProfile(w[0] + " " + w[1] + " " + w[2], cmd.substring(cmd.indexOf(w[2]) + w[2].length()).trim());
        else if (key.equals("UPL") && w.length == 3 && _updates)
        {
            // the next SIZE bytes are the image's, from OFFSET on
            if (Integer.parseInt(w[2]) == 0)
                _upload.reset();
            _uploadSum = 0;
            _uploadSize = Integer.parseInt(w[1]);
            _uploadRemaining = _uploadSize;
            notify("UPL = 1");
        }
        else if (key.equals("FBI") && _updates) flash();
        else if (key.equals("RST") && _updates) restart();
        else if (key.equals("UPL") || key.equals("FBI") || key.equals("RST") || key.equals("MFG"))
            notify("??" + key + "??"); // firmware upload and factory commands are not offered
        else if (!rest.isEmpty())
        {
            // a setting: kept, then echoed
            _settings.put(key, rest);
            echoProfile(w[0], rest);
        }
        else if (_settings.containsKey(key)) notify(key + " = " + _settings.get(key));
        else notify("??" + key + "??");
    }

    /** While an upload is under way the host's bytes are the image's: takes one and says so. */
    private boolean upload(int b)
    {
        if (_uploadRemaining == 0)
            return false;
        if (_uploadRemaining == _uploadSize && (b == '\r' || b == '\n'))
            return true; // the host's command framing before the data
        _upload.write(b);
        _uploadSum += (byte) b;
        if (--_uploadRemaining == 0)
            notify("UPL = 1 : " + _uploadSize + " 0x" + Integer.toString(_uploadSum, 16));
        return true;
    }

    /**
     * FBI: flashes the uploaded image if it is well-formed Intel HEX, and runs the version it carries.
     * An image older than the versions that the app counts as licensed for every feature (P5000i
     * 1.3.0.1077, Bufeo 1.3.134.1076) is refused as invalid, so that no update passes the licence.
     */
    private void flash()
    {
        String version = hexVersion(_upload.toByteArray());
        String oldest = _model.equalsIgnoreCase("Bufeo") ? "1.3.134.1076" : "1.3.0.1077";
        if (version == null || Version.lessThan(new Version(version), new Version(oldest)))
        {
            notify("FBI = 0");
            return;
        }
        _firmware = version;
        notify("FBI = 1");
        notify("VER = " + _firmware);
    }

    /** RST: the microscope restarts on its flashed firmware: its connection drops, and it connects again. */
    private void restart()
    {
        Thread restart = new Thread(new Runnable() {
            public void run()
            {
                Socket socket = _socket;
                if (socket == null)
                    return; // on USB it stays plugged in
                synchronized (_writeLock)
                {
                    _out = null;
                    _socket = null;
                }
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                }
                sleep(1000);
                if (!_closed)
                    open();
            }
        }, "MicroscopeStandIn-restart");
        restart.setDaemon(true);
        restart.start();
    }

    /**
     * The version of an Intel HEX image (the record at 0 of segment 0x7000: "JDSU", then major,
     * minor and build, and at 0x10 the revision, little-endian 32-bit words), or null when a record
     * is malformed, its checksum is wrong or the end-of-file record is missing.
     */
    static String hexVersion(byte[] image)
    {
        long[] v = new long[4];
        int segment = 0;
        boolean end = false;
        for (String raw : new String(image, StandardCharsets.ISO_8859_1).split("\r?\n"))
        {
            String line = raw.trim();
            if (line.isEmpty())
                continue;
            if (end || !line.matches(":([0-9A-Fa-f]{2}){5,}"))
                return null;
            byte[] r = new byte[(line.length() - 1) / 2];
            int sum = 0;
            for (int i = 0; i < r.length; i++)
                sum += r[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
            int count = r[0] & 255, address = (r[1] & 255) << 8 | r[2] & 255;
            if (r.length != count + 5 || (sum & 255) != 0)
                return null;
            if (r[3] == 1)
                end = true;
            else if (r[3] == 4 && count == 2)
                segment = (r[4] & 255) << 8 | r[5] & 255;
            else if (r[3] == 0 && segment == 0x7000 && address == 0 && count >= 16
                    && new String(r, 4, 4, StandardCharsets.ISO_8859_1).equals("JDSU"))
                for (int i = 0; i < 3; i++)
                    v[i] = word(r, 8 + 4 * i);
            else if (r[3] == 0 && segment == 0x7000 && address == 0x10 && count >= 4)
                v[3] = word(r, 4);
        }
        return end ? v[0] + "." + v[1] + "." + v[2] + "." + v[3] : null;
    }

    private static long word(byte[] r, int at)
    {
        return (r[at] & 255L) | (r[at + 1] & 255L) << 8 | (r[at + 2] & 255L) << 16 | (r[at + 3] & 255L) << 24;
    }

    private void echoProfile(String key, String value)
    {
        _profile.put(key, value.replace("\"", ""));
        notify(key + " = " + value);
    }

    /** CAL lists the calibrations; "CAL n KEY VALUE" writes one parameter of slot n. */
    private void calibration(String[] w)
    {
        if (w.length == 1)
        {
            for (Map.Entry<Integer, Map<String, String>> cal : _cals.entrySet())
                for (Map.Entry<String, String> p : cal.getValue().entrySet())
                    notify("CAL " + cal.getKey() + " " + p.getKey() + " = " + p.getValue());
            return;
        }
        if (w.length < 4)
            return;
        int slot = Integer.parseInt(w[1]);
        if (!_cals.containsKey(slot))
            _cals.put(slot, new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
        StringBuilder value = new StringBuilder(w[3]);
        for (int i = 4; i < w.length; i++)
            value.append(' ').append(w[i]);
        _cals.get(slot).put(w[2], value.toString().replace("\"", ""));
    }

    private void autofocus()
    {
        notify("AUTOFOCUS = STARTED");
        while (_focusPos < 100)
        {
            _focusPos = Math.min(100, _focusPos + 20);
            sleep(50);
        }
        notify("AUTOFOCUS = 0");
    }

    /** One still at the current magnification (STILLIMAGEMAG may ask for the other). */
    private void capture()
    {
        notify("CAP = STARTED");
        String mag = _settings.containsKey("STILLIMAGEMAG") ? _settings.get("STILLIMAGEMAG") : "BOTH";
        boolean high = mag.equalsIgnoreCase("HIGH") || (!mag.equalsIgnoreCase("LOW") && "HIGH".equalsIgnoreCase(_settings.get("MAG")));
        frame('S', image(high), high ? HIGH_NM : LOW_NM, true);
    }

    /**
     * A test: both stills, the feature map, the result XML, then the result code. Without the
     * PassFail licence (never enabled here) the test is refused with -3, access denied.
     */
    private void test()
    {
        if (!_passFail)
        {
            notify("TST = -3");
            return;
        }
        notify("TST = STARTED");
        frame('S', image(false), LOW_NM, true);
        frame('S', image(true), HIGH_NM, true);
        frame('F', featureMap(), LOW_NM, false);
        String xml = resultXml();
        send('I', xml.getBytes(StandardCharsets.UTF_8));
        notify("TST = 0");
    }

    private void streamVideo()
    {
        while (!_closed)
        {
            if (_video)
                frame('V', image("HIGH".equalsIgnoreCase(_settings.get("MAG"))), "HIGH".equalsIgnoreCase(_settings.get("MAG")) ? HIGH_NM : LOW_NM, false);
            sleep(200);
        }
    }

    /** Fibre centre in pixels: the middle of the frame, moved by the pan unless tracking is on. */
    private double[] centre()
    {
        boolean tracking = !"OFF".equalsIgnoreCase(_settings.get("FIBERTRACKING"));
        double dx = tracking ? 0 : parse(_settings.get("PNX")) + 18, dy = tracking ? 0 : parse(_settings.get("PNY")) + 11;
        return new double[] { W / 2.0 + dx, H / 2.0 + dy };
    }

    /** The end-face as the camera sees it: 8-bit grey, one byte a pixel. */
    byte[] image(boolean high)
    {
        byte[] px = new byte[W * H];
        double nm = high ? HIGH_NM : LOW_NM;
        double[] c = centre();
        BufferedImage given = _image;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
            {
                int v;
                if (given != null)
                {
                    // the given image, zoomed about its centre at high magnification
                    double s = high ? 0.5 : 1.0;
                    int gx = Math.min((int) ((W / 2.0 + (x - W / 2.0) * s) * given.getWidth() / W), given.getWidth() - 1);
                    int gy = Math.min((int) ((H / 2.0 + (y - H / 2.0) * s) * given.getHeight() / H), given.getHeight() - 1);
                    int rgb = given.getRGB(gx, gy);
                    // a grey image's own samples: getRGB would convert them to sRGB
                    v = given.getType() == BufferedImage.TYPE_BYTE_GRAY ? given.getRaster().getSample(gx, gy, 0)
                            : (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255)) / 3;
                }
                else
                {
                    double ux = (x - c[0]) * nm / 1000, uy = (y - c[1]) * nm / 1000;
                    double r = Math.hypot(ux, uy);
                    v = r < 4.5 ? 150 : r < 62.5 ? 210 : 70;
                    for (double[] d : _defects)
                        if (Math.hypot(ux - d[0], uy - d[1]) < d[2] / 2)
                            v = 40;
                }
                px[y * W + x] = (byte) blur(v, x, y);
            }
        return px;
    }

    /** Out of focus the picture loses contrast (a simple stand-in for blur). */
    private int blur(int v, int x, int y)
    {
        return 128 + (v - 128) * (40 + 60 * _focusPos / 100) / 100;
    }

    /** Feature labels (two bytes a pixel) of the low magnification view: defect n is label n. */
    private byte[] featureMap()
    {
        byte[] px = new byte[W * H * 2];
        double[] c = centre();
        for (int n = 0; n < _defects.size(); n++)
        {
            double[] d = _defects.get(n);
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++)
                    if (Math.hypot((x - c[0]) * LOW_NM / 1000 - d[0], (y - c[1]) * LOW_NM / 1000 - d[1]) < d[2] / 2)
                        px[(y * W + x) * 2] = (byte) (n + 1);
        }
        return px;
    }

    /** The result XML: the defects as particles, and each zone of the profile passed or failed. */
    String resultXml()
    {
        StringBuilder particles = new StringBuilder();
        for (int n = 0; n < _defects.size(); n++)
        {
            double[] d = _defects.get(n);
            double r = Math.hypot(d[0], d[1]);
            particles.append(String.format(Locale.US, "<Particle><Kind>Dirt</Kind><Label>%d</Label><XCentroidUM>%.2f</XCentroidUM>"
                    + "<YCentroidUM>%.2f</YCentroidUM><MinRadiusUM>%.2f</MinRadiusUM><MaxRadiusUM>%.2f</MaxRadiusUM>"
                    + "<DiameterUM>%.2f</DiameterUM><Passes>%b</Passes></Particle>",
                    n + 1, d[0], d[1], Math.max(0, r - d[2] / 2), r + d[2] / 2, d[2], zoneFails(zoneOf(r), d[2]) == 0));
        }
        StringBuilder zones = new StringBuilder();
        boolean passes = true;
        for (int z = 0; _profile.containsKey("ZON " + z + " NAME"); z++)
        {
            int count = 0;
            int mask = 0;
            for (double[] d : _defects)
                if (zoneOf(Math.hypot(d[0], d[1])) == z)
                {
                    count++;
                    mask |= zoneFails(z, d[2]);
                }
            int maxCount = (int) parse(_profile.get("ZON " + z + " MAXNUMDIRT"));
            if (maxCount >= 0 && count > maxCount)
                mask |= 0x10; // too many dirt particles
            passes &= mask == 0;
            zones.append(String.format(Locale.US, "<InspectionZone ZoneName=\"%s\" ResultMask=\"0x%x\"><Passes>%b</Passes>"
                    + "<PassesDirt>%b</PassesDirt><InnerDiameterUM>%s</InnerDiameterUM><OuterDiameterUM>%s</OuterDiameterUM>"
                    + "<DirtParticleCount>%d</DirtParticleCount></InspectionZone>", _profile.get("ZON " + z + " NAME"), mask,
                    mask == 0, mask == 0, _profile.get("ZON " + z + " ID"), _profile.get("ZON " + z + " OD"), count));
        }
        double[] c = centre();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><InspectionResult>");
        for (String mag : new String[] { "Low", "High" })
        {
            int nm = mag.equals("Low") ? LOW_NM : HIGH_NM;
            xml.append(String.format(Locale.US, "<RawInspectionResult Magnification=\"%s\"><XGlassPix>%.1f</XGlassPix><YGlassPix>%.1f</YGlassPix>"
                    + "<HoleDiameterUM>125.0</HoleDiameterUM><CoreSaturationPercent>0</CoreSaturationPercent>"
                    + "<MaxCoreSaturationPercent>%s</MaxCoreSaturationPercent><UMPerPixel>%.3f</UMPerPixel><Particles>%s</Particles>"
                    + "</RawInspectionResult>", mag, c[0], c[1], _profile.containsKey("MaxCoreSaturation") ? _profile.get("MaxCoreSaturation") : "0",
                    nm / 1000.0, particles));
        }
        xml.append("<DetailedInspectionResult><Passes>").append(passes).append("</Passes><InspectionZones>")
                .append(zones).append("</InspectionZones></DetailedInspectionResult></InspectionResult>");
        return xml.toString();
    }

    /** The profile zone (by inner and outer diameter) a point at radius r lies in, or -1. */
    private int zoneOf(double r)
    {
        for (int z = 0; _profile.containsKey("ZON " + z + " NAME"); z++)
            if (r * 2 >= parse(_profile.get("ZON " + z + " ID")) && r * 2 < parse(_profile.get("ZON " + z + " OD")))
                return z;
        return -1;
    }

    /** The zone's fail bits for one dirt particle: 0x1 when it is larger than the zone allows. */
    private int zoneFails(int z, double diameter)
    {
        if (z < 0)
            return 0;
        double max = parse(_profile.get("ZON " + z + " MAXDIRTDIAM"));
        return max >= 0 && diameter > max ? 0x1 : 0;
    }

    private static double parse(String s)
    {
        try
        {
            return s == null ? -1 : Double.parseDouble(s.trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /** An image frame: the 14-byte header, then the pixels (plus the raw focus for stills). */
    private void frame(char type, byte[] pixels, int nm, boolean still)
    {
        double[] c = centre();
        int focus = 100 - Math.abs(100 - _focusPos);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(_seq & 255);
        b.write(type == 'F' ? 2 : 1);
        le16(b, W);
        le16(b, H);
        b.write(type == 'F' ? 0 : focus);
        b.write(type == 'F' ? 0 : 100);
        le16(b, nm);
        le16(b, (int) (c[0] * 10));
        le16(b, (int) (c[1] * 10));
        b.write(pixels, 0, pixels.length);
        if (still)
            le16(b, focus * 10);
        send(type, b.toByteArray());
    }

    private static void le16(ByteArrayOutputStream b, int v)
    {
        b.write(v & 255);
        b.write((v >> 8) & 255);
    }

    private void notify(String text)
    {
        send('N', text.getBytes(StandardCharsets.US_ASCII));
    }

    /** One frame: "\\--", 3 digits, type, LE length, payload, "--//", the same digits and type. */
    private void send(char type, byte[] payload)
    {
        synchronized (_writeLock)
        {
            if (_out == null || _closed)
                return;
            String seq = String.format(Locale.US, "%03d", _seq++ % 1000);
            ByteArrayOutputStream b = new ByteArrayOutputStream(payload.length + 20);
            byte[] head = ("\\\\--" + seq + type).getBytes(StandardCharsets.US_ASCII);
            b.write(head, 0, head.length);
            int n = payload.length;
            b.write(n & 255);
            b.write((n >> 8) & 255);
            b.write((n >> 16) & 255);
            b.write((n >> 24) & 255);
            b.write(payload, 0, n);
            byte[] tail = ("--//" + seq + type).getBytes(StandardCharsets.US_ASCII);
            b.write(tail, 0, tail.length);
            try
            {
                _out.write(b.toByteArray());
                _out.flush();
            }
            catch (IOException e)
            {
                _closed = true;
            }
        }
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
