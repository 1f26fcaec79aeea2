package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Stand-in for the StrataSync server that the sync client (package stratasync, through the
 * libssc stand-in libssc.SscLibrary) syncs devices with. Plain HTTP on 127.0.0.1, speaking the
 * stand-in library's own protocol. Everything lives in a root folder:
 *
 *   root/TENANT/                         an account; an unknown tenant is refused (open error)
 *   root/TENANT/firmware/upgrades.txt    lines "TYPE VERSION DEPLOYTIME FILE" (BUFEO, DOLPHIN or
 *                                        FCMOBILE; FILE beside it), offered to every device
 *   root/TENANT/DEVICE/queue/            files delivered to the device at each sync (operator.cfg)
 *   root/TENANT/DEVICE/options.txt       lines "SERIALNO NAME SECURITYKEY [EXPIRYDATE]", options
 *                                        offered for the device's modules
 *   root/TENANT/DEVICE/uploads/          what the device uploaded, by its relative names
 *   root/TENANT/DEVICE/attribs.xml, sync.log.xml   the last session's attributes and log
 *   root/TENANT/DEVICE/holding-bin       present while a device first seen by a sync waits in
 *                                        the holding bin; delete it to move the device to inventory
 *
 * Start by hand: java -cp target/test-classes hosts.SyncServer PORT ROOT [TENANT...]
 * (creates the tenants' folders), then set the StrataSyncServer setting to 127.0.0.1:PORT.
 */
public class SyncServer implements Closeable
{
    private final File _root;
    private final HttpServer _server;
    private int _nextCmdId = 1;

    public SyncServer(File root, int port) throws IOException
    {
        _root = root;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public String getUrl()
    {
        return "127.0.0.1:" + _server.getAddress().getPort();
    }

    /** The folder of one device of a tenant (created with the tenant). */
    public File getDeviceFolder(String tenant, String device)
    {
        File folder = new File(new File(_root, tenant), device);
        folder.mkdirs();
        return folder;
    }

    /** Queues a file to be delivered to the device at its next syncs. */
    public void queueFile(String tenant, String device, String name, String contents) throws IOException
    {
        File file = new File(getDeviceFolder(tenant, device), "queue/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close()
    {
        _server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException
    {
        try
        {
            // /tpp/TENANT/DEVICE/ACTION[/NAME...] or /firmware/TENANT/FILE
            // Each segment is decoded as the client encoded it (UTF-8, %XX), after the split.
            String[] parts = x.getRequestURI().getRawPath().substring(1).split("/", 5);
            for (int i = 0; i < parts.length; i++)
                parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            String method = x.getRequestMethod();
            if (parts.length == 3 && parts[0].equals("firmware") && method.equals("GET"))
            {
                sendFile(x, inside(new File(_root, parts[1] + "/firmware"), parts[2]));
                return;
            }
            if (parts.length < 4 || !parts[0].equals("tpp"))
            {
                reply(x, 404, "");
                return;
            }
            File tenant = inside(_root, parts[1]);
            if (tenant == null || !tenant.isDirectory())
            {
                reply(x, 403, "unknown tenant");
                return;
            }
            File device = inside(tenant, parts[2]);
            String action = parts[3] + " " + method;
            if (device == null)
                reply(x, 400, "");
            else if (action.equals("session POST"))
                reply(x, 200, session(x, parts[1], parts[2], tenant, device));
            else if (action.equals("queue GET") && parts.length == 5)
                sendFile(x, inside(new File(device, "queue"), parts[4]));
            else if (action.equals("files PUT") && parts.length == 5)
                upload(x, inside(new File(device, "uploads"), parts[4]));
            else if (action.equals("end POST"))
            {
                Files.write(new File(device, "sync.log.xml").toPath(), body(x));
                // 2 = TSC_STATUS_SUCCESS_HOLDING_BIN, 0 = TSC_STATUS_SUCCESS
                reply(x, 200, new File(device, "holding-bin").exists() ? "2" : "0");
            }
            else
                reply(x, 404, "");
        }
        catch (RuntimeException e)
        {
            reply(x, 500, e.toString());
        }
    }

    /** Keeps the device's attributes and answers with the session's command file. */
    private synchronized String session(HttpExchange x, String tenantCode, String deviceId, File tenant, File device) throws IOException
    {
        if (!device.isDirectory())
        {
            device.mkdirs();
            new File(device, "holding-bin").createNewFile();
        }
        Files.write(new File(device, "attribs.xml").toPath(), body(x));

        File uploads = new File(device, "uploads");
        StringBuilder cmd = new StringBuilder("<SyncCmd tpp=\"1.0\" time=\"")
                .append(OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")))
                .append("\" syncType=\"0\" firstSync=\"").append(uploads.isDirectory() ? 0 : 1)
                .append("\" sendCmdId=\"").append(_nextCmdId++).append("\">");
        // A device that never uploaded is asked for all of its files.
        if (!uploads.isDirectory())
            cmd.append("<SendAll id=\"").append(_nextCmdId++).append("\" type=\"\"/>");

        File[] queued = new File(device, "queue").listFiles();
        if (queued != null)
            for (File f : queued)
                if (f.isFile())
                    cmd.append("<File id=\"").append(_nextCmdId++).append("\" name=\"").append(escape(f.getName()))
                       .append("\" href=\"/tpp/").append(encode(tenantCode)).append('/').append(encode(deviceId)).append("/queue/").append(encode(f.getName())).append("\"/>");

        for (String[] o : lines(new File(device, "options.txt")))
            if (o.length >= 3)
                cmd.append("<Option id=\"").append(_nextCmdId++).append("\" name=\"").append(escape(o[1]))
                   .append("\" securityKey=\"").append(escape(o[2])).append("\" type=\"SwOption\" encryption=\"none\" expiryDate=\"")
                   .append(o.length > 3 ? escape(o[3]) : "").append("\" action=\"deploy\" cData=\"")
                   .append(escape("<![CDATA[{\"serialNo\":\"" + o[0] + "\",\"name\":\"" + o[1] + "\"}]]>")).append("\"/>");

        File firmware = new File(tenant, "firmware");
        for (String[] u : lines(new File(firmware, "upgrades.txt")))
            if (u.length == 4)
                cmd.append("<Upgrade id=\"").append(_nextCmdId++).append("\" href=\"http://").append(getUrl()).append("/firmware/").append(encode(tenantCode))
                   .append('/').append(encode(u[3])).append("\" length=\"").append(new File(firmware, u[3]).length())
                   .append("\" deployTime=\"").append(escape(u[2])).append("\" securityKey=\"\" cData=\"")
                   .append(escape("<![CDATA[{\"type\":\"" + u[0] + "\",\"version\":\"" + u[1] + "\"}]]>")).append("\"/>");

        return cmd.append("</SyncCmd>").toString();
    }

    private void upload(HttpExchange x, File target) throws IOException
    {
        if (target == null)
        {
            reply(x, 400, "");
            return;
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), body(x));
        reply(x, 200, "");
    }

    private void sendFile(HttpExchange x, File file) throws IOException
    {
        if (file == null || !file.isFile())
        {
            reply(x, 404, "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        x.sendResponseHeaders(200, bytes.length);
        OutputStream out = x.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The file named by a request path under base, or null when it would leave base. */
    private static File inside(File base, String relative) throws IOException
    {
        File file = new File(base, relative);
        String basePath = base.getCanonicalPath() + File.separator;
        return relative.isEmpty() || !file.getCanonicalPath().startsWith(basePath) ? null : file;
    }

    private static List<String[]> lines(File file) throws IOException
    {
        java.util.ArrayList<String[]> list = new java.util.ArrayList<String[]>();
        if (file.isFile())
            for (String line : Files.readAllLines(file.toPath()))
                if (!line.trim().isEmpty() && !line.startsWith("#"))
                    list.add(line.trim().split("\\s+"));
        return list;
    }

    private static byte[] body(HttpExchange x) throws IOException
    {
        InputStream in = x.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange x, int status, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
        {
            OutputStream out = x.getResponseBody();
            out.write(bytes);
            out.close();
        }
        x.close();
    }

    /** A path segment as an HTTP server writes it in a link: UTF-8, %XX for all but unreserved characters. */
    private static String encode(String segment)
    {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.err.println("usage: SyncServer PORT ROOT [TENANT...]");
            System.exit(2);
        }
        File root = new File(args[1]);
        for (int i = 2; i < args.length; i++)
            new File(root, args[i]).mkdirs();
        SyncServer server = new SyncServer(root, Integer.parseInt(args[0]));
        System.out.println("sync server stand-in on " + server.getUrl() + ", root " + root.getAbsolutePath());
    }
}
