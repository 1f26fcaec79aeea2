package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Orca handset (OLP-82 family) on USB serial: a CDC device 158E:2010 attached
 * with permission through Robolectric's UsbManager shadow, its bulk traffic carried by
 * ShadowUsbSerialConnection. It speaks the handset side of the SmartFiber protocol as the app's
 * smartclassfiber code defines it: commands arrive as CR-framed text, replies go out as framed
 * "\\--NNNt<len>...--//NNNt" messages (N notifications "KEY = VALUE", L files, S still images, F
 * feature maps, I inspection XML, P OPM store). It answers identity (SNO, MOD, VER, LABEL, HW_*),
 * the device unlock (ULK), echoes, the image store (IMGSTORE COUNT/DIR/GROUPDIR/GET/DEL), the
 * profile store (PROFILE COUNT/DIR/GET/DEL), the OPM store (OPMSTORE GET/DEL), USB app state and
 * language, and "??CMD??" to anything else. Licence flags stay as they are: FCMobile, PassFail and
 * USBVideo read as disabled and every code sent to them is refused.
 *
 * Its stored reports, groups, captured images and readings are the data it is given: attach()
 * takes the folder the system property "orca.data" names, else a small built-in set (one report,
 * a group of two, two captured images, three readings). A folder holds handset.properties (serial,
 * model, firmware, label), readings.csv (the handset's OPM store: a "Date,..." header, then rows),
 * images/NAME.png (captured images), reports/NAME.xml (an inspection's XML; NAME.png beside it is
 * its image) and reports/GROUP/NAME.xml (a group's reports). Each item is dated by its file's
 * modification time.
 *
 * Attach: -Dattach=orca on the start command, or OrcaStandIn.attach() / attach(data) in a test.
 */
public class OrcaStandIn extends UsbSerialLine
{
    // Each attach plugs the handset in under a new device number, as a real re-plug does.
    private static int _DeviceNumber = 10;

    private static OrcaStandIn _Current;

    /** -Dorca.trace=true prints the commands and notifications on the line. */
    private static final boolean TRACE = Boolean.getBoolean("orca.trace");

    /** What the handset holds. */
    public static class Data
    {
        public String serial = "OR20104711";
        public String model = "OLP-82P";
        public String firmware = "1.3.950.1080";
        public String label = "C1524-0042";
        /** Group handle to group name. */
        public final Map<String, String> groups = new LinkedHashMap<String, String>();
        public final List<Item> items = new ArrayList<Item>();
        /** The OPM store as the handset keeps it: a "Date,..." header line, then one line a reading. */
        public final List<String> readings = new ArrayList<String>();
        /** Profile name to profile file. */
        public final Map<String, byte[]> profiles = new LinkedHashMap<String, byte[]>();
    }

    /** One stored inspection (PASS/FAIL, with XML) or captured image (IMAGE), with its images. */
    public static class Item
    {
        public String handle, name, groupHandle = "-1", type, date = "03/01/2024", time = "10:15:00";
        public String xml;
        public final List<Frame> images = new ArrayList<Frame>();
    }

    /** An 8-bit grey image as the handset sends it. */
    public static class Frame
    {
        public final int width, height, nmPerPixel;
        public final byte[] pixels;

        public Frame(int width, int height, int nmPerPixel, byte[] pixels)
        {
            this.width = width;
            this.height = height;
            this.nmPerPixel = nmPerPixel;
            this.pixels = pixels;
        }
    }

    private final Data _data;
    private int _seq;
    private UsbDevice _device;

    public OrcaStandIn(Data data)
    {
        _data = data;
    }

    /** Attaches the handset with the data "orca.data" names, or the built-in data. */
    public static OrcaStandIn attach()
    {
        String folder = System.getProperty("orca.data");
        try
        {
            return attach(folder != null && !folder.isEmpty() ? fromFolder(new File(folder)) : defaultData());
        }
        catch (IOException e)
        {
            throw new IllegalStateException("cannot read " + folder, e);
        }
    }

    /** Attaches the handset: a USB device the app has permission for, its traffic to this stand-in. */
    public static OrcaStandIn attach(Data data)
    {
        OrcaStandIn standIn = new OrcaStandIn(data);
        standIn._device = buildDevice(String.format("/dev/bus/usb/001/%03d", ++_DeviceNumber), 0x2010, "Orca handset");
        ShadowUsbSerialConnection.plug(standIn._device.getDeviceName(), standIn);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(standIn._device, true);
        _Current = standIn;
        return standIn;
    }

    /** Unplugs the handset. */
    public void detach()
    {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).removeUsbDevice(_device);
        ShadowUsbSerialConnection.unplug(_device.getDeviceName());
    }

    public static OrcaStandIn getCurrent()
    {
        return _Current;
    }

    public Data getData()
    {
        return _data;
    }

    // A CDC device: interface 0 (control), interface 1 (data) with endpoint 0 bulk OUT and
    // endpoint 1 bulk IN, as SerialPortIOStream opens it. The microscope stand-in uses it too.
    static UsbDevice buildDevice(String name, int productId, String product)
    {
        UsbInterface control = new UsbInterface(0, 0, "CDC Control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10) });
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "CDC", 0x80, 50);
        config.setInterfaces(new UsbInterface[] { control, data });
        return new UsbDevice.Builder(name, 0x158E, productId, UsbConstants.USB_CLASS_COMM, 0, 0, "Stand-in",
                product, "1.0", new UsbConfiguration[] { config }, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    // ---- the handset's side of the protocol

    @Override
    protected void onCommand(String cmd)
    {
        if (TRACE)
            System.out.println(System.currentTimeMillis() % 100000 + " orca <- " + cmd);
        String[] w = cmd.split("\\s+");
        String head = w[0].toUpperCase();
        switch (head)
        {
        case "SNO": notify("SNO = " + _data.serial); break;
        case "MOD": notify("MOD = " + _data.model); break;
        case "VER": notify("VER = " + _data.firmware); break;
        case "LABEL": notify("LABEL = " + _data.label); break;
        case "HW_ASM": notify("HW_ASM = 1"); break;
        case "HW_VER": notify("HW_VER = 1"); break;
        // The device unlock gates the host's access, not a licence.
        case "ULK": notify("ULK = UNLOCKED"); break;
        // Feature licences: none is enabled, and every code is refused.
        case "FCMOBILE": notify("FCMobile = disabled"); break;
        case "PASSFAIL": notify("PassFail = disabled"); break;
        case "USBVIDEO": notify("USBVideo = disabled"); break;
        case "ECH": notify("ECH = " + (w.length > 1 ? w[1] : "")); break;
        case "USBAPP": notify("USBAPP = " + (w.length > 1 ? w[1] : "NONE")); break;
        case "LANGUAGE": notify("LANGUAGE = " + (w.length > 1 ? w[1] : "en_US")); break;
        case "IMGSTORE": imageStore(w); break;
        case "OPMSTORE": opmStore(w); break;
        case "PROFILE": profile(w, cmd); break;
        default: notify("??" + cmd + "??"); break;
        }
    }

    private void imageStore(String[] w)
    {
        String sub = w.length > 1 ? w[1].toUpperCase() : "";
        synchronized (_data)
        {
            if (sub.equals("COUNT"))
            {
                notify("IMGSTORE COUNT = " + _data.items.size() + ", " + _data.groups.size());
            }
            else if (sub.equals("DIR"))
            {
                StringBuilder dir = new StringBuilder();
                for (Item item : _data.items)
                    dir.append(item.handle).append(" \"").append(item.name).append("\" ").append(item.groupHandle).append(' ')
                            .append(item.type).append(' ').append(item.date).append(' ').append(item.time).append('\r');
                file('D', "IMAGES.TXT", dir.toString().getBytes(StandardCharsets.UTF_8));
            }
            else if (sub.equals("GROUPDIR"))
            {
                StringBuilder dir = new StringBuilder();
                for (Map.Entry<String, String> g : _data.groups.entrySet())
                    dir.append(g.getKey()).append(" \"").append(g.getValue()).append("\"\r");
                file('G', "GROUPS.TXT", dir.toString().getBytes(StandardCharsets.UTF_8));
            }
            else if (sub.equals("GET") && w.length > 3)
            {
                Item item = find(w[3]);
                if (item == null)
                {
                    notify("IMGSTORE GET = 0");
                    return;
                }
                // The package: metadata file, still images, the low-mag feature map, the XML.
                String[] d = item.date.split("/");
                String meta = "DISPLAYNAME \"" + item.name + "\"\rDATESTAMP " + d[2] + "/" + d[0] + "/" + d[1] + "\rTIMESTAMP " + item.time + "\r";
                file('e', "META.TXT", meta.getBytes(StandardCharsets.UTF_8));
                for (Frame f : item.images)
                    send('S', image(f, 1, f.pixels));
                if (item.xml != null)
                {
                    // Feature maps carry 2 bytes a pixel; an all-zero map marks no defects.
                    Frame low = item.images.get(0);
                    send('F', image(low, 2, new byte[low.width * low.height * 2]));
                    send('I', item.xml.getBytes(StandardCharsets.UTF_8));
                }
            }
            else if (sub.equals("DEL") && w.length > 2)
            {
                boolean deleted;
                if (w[2].equalsIgnoreCase("ALL"))
                {
                    deleted = true;
                    _data.items.clear();
                    _data.groups.clear();
                }
                else
                {
                    Item item = find(w[2]);
                    deleted = item != null && _data.items.remove(item);
                    // A group goes with its last report.
                    if (deleted && !item.groupHandle.equals("-1"))
                    {
                        boolean left = false;
                        for (Item other : _data.items)
                            left |= other.groupHandle.equals(item.groupHandle);
                        if (!left)
                            _data.groups.remove(item.groupHandle);
                    }
                }
                notify("IMGSTORE DEL = " + (deleted ? 1 : 0));
            }
            else
                notify("??IMGSTORE " + sub + "??");
        }
    }

    private Item find(String handle)
    {
        for (Item item : _data.items)
            if (item.handle.equals(handle))
                return item;
        return null;
    }

    private void opmStore(String[] w)
    {
        String sub = w.length > 1 ? w[1].toUpperCase() : "";
        synchronized (_data)
        {
            if (sub.equals("GET"))
            {
                // Header: version 2, the longest record, the record count; then the CSV lines.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int max = 0, count = 0;
                StringBuilder text = new StringBuilder();
                for (String line : _data.readings)
                {
                    max = Math.max(max, line.length());
                    if (!line.startsWith("Date"))
                        count++;
                    text.append(line).append("\r\n");
                }
                out.write(new byte[] { 2, 0, (byte) max, (byte) (max >> 8), (byte) count, (byte) (count >> 8) }, 0, 6);
                byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
                out.write(body, 0, body.length);
                // The app takes P messages of 16 bytes or more.
                while (out.size() < 16)
                    out.write('\n');
                send('P', out.toByteArray());
            }
            else if (sub.equals("DEL"))
            {
                // The header line stays; the readings go.
                Iterator<String> it = _data.readings.iterator();
                while (it.hasNext())
                    if (!it.next().startsWith("Date"))
                        it.remove();
                notify("OPMSTORE = ON");
            }
            else
                notify("??OPMSTORE " + sub + "??");
        }
    }

    private void profile(String[] w, String cmd)
    {
        String sub = w.length > 1 ? w[1].toUpperCase() : "";
        synchronized (_data)
        {
            if (sub.equals("COUNT"))
                notify("PROFILE COUNT = " + _data.profiles.size());
            else if (sub.equals("DIR"))
            {
                int handle = 0;
                for (String name : _data.profiles.keySet())
                    notify("PROFILE \"" + name + "\" = " + (++handle));
            }
            else if (sub.equals("GET") && w.length > 2)
            {
                byte[] profile = _data.profiles.get(w[2]);
                if (profile == null)
                    notify("PROFILE GET = -2");
                else
                    file('P', w[2], profile);
            }
            else if (sub.equals("DEL") && w.length > 2)
                notify("PROFILE DEL = " + (_data.profiles.remove(w[2]) != null ? "1" : "-2"));
            else
                notify("??" + cmd + "??");
        }
    }

    // ---- framing

    private void notify(String text)
    {
        if (TRACE)
            System.out.println(System.currentTimeMillis() % 100000 + " orca -> " + text);
        send('N', text.getBytes(StandardCharsets.UTF_8));
    }

    // An L message: the file's type byte, its name in 13 NUL-padded bytes, then its contents.
    private void file(char type, String name, byte[] contents)
    {
        byte[] payload = new byte[14 + Math.max(contents.length, 2)];
        payload[0] = (byte) type;
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(n, 0, payload, 1, Math.min(n.length, 12));
        System.arraycopy(contents, 0, payload, 14, contents.length);
        send('L', payload);
    }

    // The 14-byte image header (uncompressed, bytes a pixel, fibre centre in 0.1 px), the
    // pixels, then 2 bytes of raw focus.
    private static byte[] image(Frame f, int bytesPerPixel, byte[] pixels)
    {
        byte[] b = new byte[14 + pixels.length + 2];
        int cx = f.width * 5, cy = f.height * 5;
        byte[] header = { 0, (byte) bytesPerPixel, (byte) f.width, (byte) (f.width >> 8), (byte) f.height, (byte) (f.height >> 8), 90, 100,
                (byte) f.nmPerPixel, (byte) (f.nmPerPixel >> 8), (byte) cx, (byte) (cx >> 8), (byte) cy, (byte) (cy >> 8) };
        System.arraycopy(header, 0, b, 0, 14);
        System.arraycopy(pixels, 0, b, 14, pixels.length);
        return b;
    }

    private synchronized void send(char type, byte[] payload)
    {
        _seq = (_seq + 1) % 1000;
        byte[] seq = String.format("%03d", _seq).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 20);
        out.write('\\');
        out.write('\\');
        out.write('-');
        out.write('-');
        out.write(seq, 0, 3);
        out.write(type);
        int len = payload.length;
        out.write(new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) }, 0, 4);
        out.write(payload, 0, len);
        out.write(new byte[] { '-', '-', '/', '/' }, 0, 4);
        out.write(seq, 0, 3);
        out.write(type);
        byte[] frame = out.toByteArray();
        write(frame, 0, frame.length);
    }

    // ---- data

    /** The built-in store: one report, a group of two reports, two captured images, three readings. */
    public static Data defaultData()
    {
        Data d = new Data();
        d.groups.put("7", "PanelA");
        d.items.add(report("1", "Fiber-1", "-1", true));
        d.items.add(report("2", "PanelA-1", "7", true));
        d.items.add(report("3", "PanelA-2", "7", false));
        Item single = new Item();
        single.handle = "4";
        single.name = "Capture-1";
        single.type = "IMAGE";
        single.images.add(fibre(320, 240, 500, 30));
        d.items.add(single);
        Item pair = new Item();
        pair.handle = "5";
        pair.name = "Capture-2";
        pair.type = "IMAGE";
        pair.time = "10:20:00";
        pair.images.add(fibre(320, 240, 500, 60));
        pair.images.add(fibre(320, 240, 250, 60));
        d.items.add(pair);
        d.readings.add("Date,Time,Power,Units,Ref(dBm),Limit,Wavelength(nm),Frequency(Hz),Model,DevID");
        d.readings.add("20240301,10:30:00,-12.34,dBm,-3.00,-20.00,1310,0,OLP-82P,C1524-0042");
        d.readings.add("20240301,10:31:00,-15.02,dBm,-3.00,-20.00,1550,270,OLP-82P,C1524-0042");
        d.readings.add("20240301,10:32:00,-9.87,dBm,-3.00,-20.00,1490,AUTO,OLP-82P,C1524-0042");
        d.profiles.put("SM_UPC", "NAME SM_UPC\rFIBERKIND SIMPLEX\r".getBytes(StandardCharsets.UTF_8));
        return d;
    }

    /** A stored inspection of a fibre image (low and high magnification), passing or not. */
    public static Item report(String handle, String name, String groupHandle, boolean pass)
    {
        Item item = new Item();
        item.handle = handle;
        item.name = name;
        item.groupHandle = groupHandle;
        item.type = pass ? "PASS" : "FAIL";
        item.time = "10:1" + handle + ":00";
        item.images.add(fibre(320, 240, 500, pass ? 0 : 40));
        item.images.add(fibre(320, 240, 250, pass ? 0 : 40));
        item.xml = inspectionXml(name, pass);
        return item;
    }

    /** The handset's inspection XML for a single-mode UPC fibre. */
    public static String inspectionXml(String fiber, boolean pass)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<InspectionResult>"
                + "<UserJobInfo><Company>Field Co</Company><Operator>Tech</Operator><JobID>J-1</JobID>"
                + "<CableID>C-1</CableID><FiberID>" + fiber + "</FiberID></UserJobInfo>"
                + "<ProfileName>SM UPC</ProfileName><FiberKind>SIMPLEX</FiberKind>"
                + "<RawInspectionResult Magnification=\"Low\"><XGlassPix>160</XGlassPix><YGlassPix>120</YGlassPix>"
                + "<HoleDiameterUM>125</HoleDiameterUM><CoreSaturationPercent>1</CoreSaturationPercent>"
                + "<MaxCoreSaturationPercent>5</MaxCoreSaturationPercent><UMPerPixel>0.5</UMPerPixel>"
                + "<CoreDiameterUM>9</CoreDiameterUM><CladdingDiameterUM>125</CladdingDiameterUM></RawInspectionResult>"
                + "<DetailedInspectionResult><Passes>" + pass + "</Passes><InspectionZones>"
                + "<InspectionZone ZoneName=\"Core\"><Passes>true</Passes><InnerDiameterUM>0</InnerDiameterUM><OuterDiameterUM>25</OuterDiameterUM></InspectionZone>"
                + "<InspectionZone ZoneName=\"Cladding\"><Passes>" + pass + "</Passes><InnerDiameterUM>25</InnerDiameterUM><OuterDiameterUM>120</OuterDiameterUM>"
                + "<DirtParticleCount>" + (pass ? 0 : 3) + "</DirtParticleCount></InspectionZone>"
                + "</InspectionZones></DetailedInspectionResult></InspectionResult>";
    }

    /** A fibre end-face: dark ferrule, bright cladding, darker core, and a smudge of the given size. */
    public static Frame fibre(int width, int height, int nmPerPixel, int smudge)
    {
        byte[] px = new byte[width * height];
        double cx = width / 2.0, cy = height / 2.0;
        double cladding = 62.5e3 / nmPerPixel, core = 4.5e3 / nmPerPixel;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
            {
                double r = Math.hypot(x - cx, y - cy);
                int v = r < core ? 150 : r < cladding ? 200 : 60;
                if (smudge > 0 && Math.hypot(x - cx - cladding / 2, y - cy) < smudge * 250.0 / nmPerPixel / 4)
                    v = 90;
                px[y * width + x] = (byte) v;
            }
        return new Frame(width, height, nmPerPixel, px);
    }

    /** Reads a handset's data from a folder (see the class comment). */
    public static Data fromFolder(File dir) throws IOException
    {
        Data d = new Data();
        File props = new File(dir, "handset.properties");
        if (props.exists())
        {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(props))
            {
                p.load(in);
            }
            d.serial = p.getProperty("serial", d.serial);
            d.model = p.getProperty("model", d.model);
            d.firmware = p.getProperty("firmware", d.firmware);
            d.label = p.getProperty("label", d.label);
        }
        File readings = new File(dir, "readings.csv");
        if (readings.exists())
            for (String line : Files.readAllLines(readings.toPath(), StandardCharsets.UTF_8))
                if (!line.trim().isEmpty())
                    d.readings.add(line.trim());
        int handle = 0;
        File[] images = listSorted(new File(dir, "images"), ".png");
        for (File f : images)
        {
            Item item = new Item();
            item.handle = String.valueOf(++handle);
            item.name = f.getName().replace(".png", "");
            item.type = "IMAGE";
            item.images.add(readPng(f, 500));
            stamp(item, f);
            d.items.add(item);
        }
        File reports = new File(dir, "reports");
        handle = addReports(d, reports, "-1", handle);
        File[] groups = reports.listFiles(File::isDirectory);
        if (groups != null)
        {
            Arrays.sort(groups);
            for (File g : groups)
            {
                String groupHandle = "G" + d.groups.size();
                d.groups.put(groupHandle, g.getName());
                handle = addReports(d, g, groupHandle, handle);
            }
        }
        return d;
    }

    private static int addReports(Data d, File dir, String groupHandle, int handle) throws IOException
    {
        for (File f : listSorted(dir, ".xml"))
        {
            String name = f.getName().replace(".xml", "");
            String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Item item = report(String.valueOf(++handle), name, groupHandle, !xml.contains("<Passes>false</Passes>"));
            item.xml = xml;
            stamp(item, f);
            File png = new File(dir, name + ".png");
            if (png.exists())
            {
                item.images.clear();
                item.images.add(readPng(png, 500));
                item.images.add(readPng(png, 250));
            }
            d.items.add(item);
        }
        return handle;
    }

    /** An item read from a folder is dated by its file's modification time. */
    private static void stamp(Item item, File f)
    {
        Date time = new Date(f.lastModified());
        item.date = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(time);
        item.time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(time);
    }

    private static File[] listSorted(File dir, String ext)
    {
        File[] files = dir.listFiles((f) -> f.isFile() && f.getName().endsWith(ext));
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    // Grey levels of a PNG, cut to at most 640x480 with a width that is a multiple of 4.
    private static Frame readPng(File file, int nmPerPixel) throws IOException
    {
        BufferedImage img = ImageIO.read(file);
        int w = Math.min(640, img.getWidth()) & ~3, h = Math.min(480, img.getHeight());
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            {
                int rgb = img.getRGB(x, y);
                px[y * w + x] = (byte) (((rgb >> 16 & 0xFF) * 30 + (rgb >> 8 & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100);
            }
        return new Frame(w, h, nmPerPixel, px);
    }
}
