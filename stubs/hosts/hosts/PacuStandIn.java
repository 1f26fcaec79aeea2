package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the PACU Wi-Fi hub ("FBPP-WiFi"): the hub the phone joins over Wi-Fi, which
 * connects to the app's TCP server on port 5003 and relays the USB device on its port A to the
 * app's port 5004. It speaks the device side of the SmartFiber text protocol as the app's
 * smartclassfiber code defines it: commands arrive as "\r<cmd>\r", replies go out as 'N' frames
 * ("\\--" seq type length payload "--//" seq type) holding "KEY = VALUE". It answers identity
 * (SNO, MOD, LABEL, VER, HW_VER, HW_ASM), unlock (ULK), USBSTATUS (a power meter, HID 03EB:2013,
 * on port A; nothing on port B), the battery (level, volts, charge state, health, all computed
 * from its charge and whether it is on external power) and the auto-off times, which it keeps as
 * they are set. Firmware upload is not offered (UPL is answered as unknown).
 *
 * attach() does the host's part (Wi-Fi on, joined to the hub's network) and connects the hub and
 * the power meter behind it (PowerMeterStandIn) to the app on 127.0.0.1.
 */
public class PacuStandIn implements Runnable
{
    /** The hub attach() connected, or null. */
    public static volatile PacuStandIn current;

    public static final String SSID = "FBPP-WiFi-P1524";
    public static final int PORT = 5003;

    private final String _serial = "PA0012345";
    private final String _label = "P1524A0012345";
    private final String _firmware = "1.3.160.2710";
    private volatile int _charge = 80;
    private volatile boolean _onPower;
    private volatile String _autoOffOnBattery = "5MIN", _autoOffOnPower = "NEVER";
    private final PowerMeterStandIn _portA;
    private volatile boolean _closed;
    private Socket _socket;
    private int _seq;

    public PacuStandIn(PowerMeterStandIn portA)
    {
        _portA = portA;
    }

    /** Wi-Fi on and joined to the hub; the hub connects to the app with a VP-60 meter on port A. */
    public static PacuStandIn attach()
    {
        joinWifi(SSID);
        PowerMeterStandIn.current = new PowerMeterStandIn(PowerMeterStandIn.VP_60);
        current = new PacuStandIn(PowerMeterStandIn.current);
        current.start();
        return current;
    }

    /** The host's part: Wi-Fi enabled and connected to the network of the given name. */
    public static void joinWifi(String ssid)
    {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:15:24:01");
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
    }

    public void start()
    {
        Thread t = new Thread(this, "PacuStandIn");
        t.setDaemon(true);
        t.start();
    }

    public void close()
    {
        _closed = true;
        _portA.close();
        try { if (_socket != null) _socket.close(); } catch (IOException e) { }
    }

    public PowerMeterStandIn getPortA() { return _portA; }
    public String getAutoOffOnBattery() { return _autoOffOnBattery; }
    public String getAutoOffOnPower() { return _autoOffOnPower; }
    public void setCharge(int percent) { _charge = percent; }
    public void setOnPower(boolean value) { _onPower = value; }

    @Override
    public void run()
    {
        // The app's server thread may not listen yet: try until it does.
        while (!_closed)
        {
            try (Socket socket = new Socket("127.0.0.1", PORT))
            {
                _socket = socket;
                socket.setTcpNoDelay(true);
                serve(socket.getInputStream(), socket.getOutputStream());
            }
            catch (IOException e)
            {
                // not listening yet, or the app dropped the link: connect again
            }
            sleep(300);
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0)
        {
            if (c == '\r' || c == '\n')
            {
                String cmd = line.toString().trim();
                line.setLength(0);
                if (!cmd.isEmpty())
                {
                    String reply = answer(cmd);
                    if (reply != null)
                        send(out, reply);
                }
            }
            else
                line.append((char) c);
        }
    }

    /** The hub's reply to one command, or null when it sends none. */
    String answer(String cmd)
    {
        String[] w = cmd.toUpperCase(Locale.US).split("\\s+");
        switch (w[0])
        {
            case "SNO": return "SNO = " + _serial;
            case "MOD": return "MOD = FBPP-WiFi";
            case "LABEL": return "LABEL = " + _label;
            case "VER": return "VER = " + _firmware;
            case "HW_VER": return "HW_VER = 2";
            case "HW_ASM": return "HW_ASM = 1";
            // The hub carries no licence: it is never locked.
            case "ULK": return "ULK = UNLOCKED";
            case "ECH": return "ECH = " + cmd.substring(3).trim();
            case "USBSTATUS":
                // The app now knows what is on port A: the hub relays it.
                _portA.connect(PowerMeterStandIn.PORT_A);
                return "USBSTATUS = VID_03EB&PID_2013 VID_0000&PID_0000";
            case "BATTERY":
                if (w.length < 2)
                    break;
                switch (w[1])
                {
                    case "LEVEL": return "BATTERY LEVEL = " + _charge;
                    // A Li-ion cell: 3.3 V empty to 4.2 V full.
                    case "VOLTS": return String.format(Locale.US, "BATTERY VOLTS = %.3f", 3.3 + 0.9 * _charge / 100.0);
                    case "CHARGESTATE": return "BATTERY CHARGESTATE = " + (!_onPower ? "DISCHARGING" : _charge >= 100 ? "COMPLETE" : "CHARGING");
                    case "HEALTH": return "BATTERY HEALTH = GOOD";
                }
                break;
            case "TIMEOUT":
                if (w.length >= 3 && w[2].equals("AUTOOFF") && (w[1].equals("0") || w[1].equals("1")))
                {
                    // "TIMEOUT 0|1 AUTOOFF [time]": set when a time is given, then report it.
                    if (w.length > 3)
                    {
                        if (w[1].equals("0")) _autoOffOnBattery = w[3]; else _autoOffOnPower = w[3];
                    }
                    return "TIMEOUT " + w[1] + " AUTOOFF = " + (w[1].equals("0") ? _autoOffOnBattery : _autoOffOnPower);
                }
                break;
        }
        return "??" + cmd + "??";
    }

    private synchronized void send(OutputStream out, String text) throws IOException
    {
        byte[] payload = text.getBytes(StandardCharsets.US_ASCII);
        String seq = String.format(Locale.US, "%03d", _seq = (_seq + 1) % 1000);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("\\\\--".getBytes(StandardCharsets.US_ASCII));
        b.write(seq.getBytes(StandardCharsets.US_ASCII));
        b.write('N');
        int n = payload.length;
        b.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
        b.write(payload);
        b.write("--//".getBytes(StandardCharsets.US_ASCII));
        b.write(seq.getBytes(StandardCharsets.US_ASCII));
        b.write('N');
        out.write(b.toByteArray());
        out.flush();
    }

    static void sleep(long ms)
    {
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
