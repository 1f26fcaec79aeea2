package libssc;

import android.util.Log;

import com.daldevex.fit.stratasync.FileData;
import com.daldevex.fit.stratasync.StrataSyncClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the work of libssc, the sync client's native library (stubs/ssc/ssc.c binds each
 * native of StrataSyncClient to the static method of the same name here).
 *
 * tscSync runs one session against the sync server stand-in (stubs/hosts, SyncServer) named by the
 * StrataSyncServer setting, over plain HTTP:
 *   POST {server}/tpp/{tenant}/{uniqueId}/session   body attribs.xml, reply the command file
 *   GET  {href}                                      a queued file or a firmware file
 *   PUT  {server}/tpp/{tenant}/{uniqueId}/files/{name}  one uploaded file
 *   POST {server}/tpp/{tenant}/{uniqueId}/end       body the session log, reply the result code
 * and makes the callbacks a session makes, in its order. Tenant and unique ID are read from the
 * attribs file.
 */
public final class SscLibrary
{
    public static final String LOG_TAG = "libssc";

    // TscResult codes
    static final int SUCCESS = 0, SUCCESS_UPGRADE_SKIPPED = 1, SYNC_FAILURE = 3, NETWORK_ERROR = 4, TPP_BUSY = 5, GENERAL_ERROR = 6, OPEN_ERROR = 7;
    // States, as FcmStrataSyncClient.convertStateToSyncStatus numbers them
    static final int IDLE = 0, INITIALIZING = 1, CONNECTING = 2, DOWNLOADING_FILE_LIST = 3, DOWNLOADING_FILES = 4, UPLOADING_FILES = 5, DISCONNECT = 8, COMPLETE = 9, ERROR = 10;

    private static final String[] STATES = { "Idle", "Initializing", "Connecting", "Downloading file list", "Downloading files", "Uploading files",
            "Deleting files", "Confirming upload", "Disconnecting", "Sync complete", "Error", "Abort" };
    private static final String[] RESULTS = { "Success", "Success, upgrade skipped", "Success, in holding bin", "Sync failure", "Network error",
            "Server busy", "General error", "Open error", "Immediate abort", "Abort", "Unknown" };
    private static final String[] SYNC_TYPES = { "Normal" };

    /** What the library keeps for each client between calls. */
    private static class Session
    {
        String clientFolder, serverUrl, proxyUrl, techName, techId;
        String tmpDir;
        int diagnostics;
        int state = IDLE;
        final ArrayList<String> log = new ArrayList<String>();
        boolean upgradeSkipped;
    }

    private static final Map<StrataSyncClient, Session> _sessions = new WeakHashMap<StrataSyncClient, Session>();

    private static synchronized Session session(StrataSyncClient client)
    {
        Session s = _sessions.get(client);
        if (s == null)
        {
            s = new Session();
            _sessions.put(client, s);
        }
        return s;
    }

    public static int tscInit(StrataSyncClient client, String clientFolder, String serverUrl, String proxyUrl, String techName, String techId)
    {
        Session s = session(client);
        s.clientFolder = clientFolder;
        s.serverUrl = serverUrl;
        s.proxyUrl = proxyUrl;
        s.techName = techName;
        s.techId = techId;
        return SUCCESS;
    }

    public static int tscDestroy(StrataSyncClient client)
    {
        synchronized (SscLibrary.class)
        {
            _sessions.remove(client);
        }
        return SUCCESS;
    }

    public static String tscGetClientVersion()
    {
        return "1.0.0";
    }

    public static int tscDiagnostics(StrataSyncClient client, int level)
    {
        session(client).diagnostics = level;
        return SUCCESS;
    }

    public static int fsSetPreferedTmpDir(StrataSyncClient client, String tmpDirName)
    {
        File dir = new File(tmpDirName);
        if (!dir.isDirectory() && !dir.mkdirs())
            return 0;
        session(client).tmpDir = tmpDirName;
        return 1;
    }

    /** Recorded and reported to the server at the end of the session. */
    public static int tscSkipUpgrade(StrataSyncClient client, String name)
    {
        Session s = session(client);
        s.upgradeSkipped = true;
        s.log.add("<SkipUpgrade reason=\"" + escape(name) + "\"/>");
        return SUCCESS;
    }

    public static int tscSkipOption(StrataSyncClient client, String name, int when)
    {
        session(client).log.add("<SkipOption cmdId=\"" + when + "\" reason=\"" + escape(name) + "\"/>");
        return SUCCESS;
    }

    public static int tscGetState(StrataSyncClient client)
    {
        return session(client).state;
    }

    public static String tscGetStateDesc(int state)
    {
        return state >= 0 && state < STATES.length ? STATES[state] : "Unknown";
    }

    public static String tscGetResultDesc(int result)
    {
        return result >= 0 && result < RESULTS.length ? RESULTS[result] : "Unknown";
    }

    public static String tscGetServerTypeDesc(int type)
    {
        return "StrataSync";
    }

    public static String tscGetSyncTypeDesc(int type)
    {
        return type >= 0 && type < SYNC_TYPES.length ? SYNC_TYPES[type] : "Unknown";
    }

    /** One sync session; returns its TscResult code. */
    public static int tscSync(StrataSyncClient client, String clientFolder, String strataSyncServer, String proxyServer, String attribsFile)
    {
        Session s = session(client);
        s.log.clear();
        s.upgradeSkipped = false;
        setState(client, s, INITIALIZING);

        String tenant, uniqueId;
        byte[] attribs;
        try
        {
            attribs = Files.readAllBytes(new File(attribsFile).toPath());
            Element mainframe = (Element) parse(attribs).getElementsByTagName("Mainframe").item(0);
            tenant = attrib(mainframe, "tenantCode");
            uniqueId = attrib(mainframe, "uniqueId");
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "tscSync: cannot read attribs file " + attribsFile, e);
            return fail(client, s, GENERAL_ERROR);
        }

        String base = strataSyncServer == null ? "" : strataSyncServer.trim();
        if (!base.contains("://"))
            base = "http://" + base;
        while (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        String devicePath = base + "/tpp/" + encode(tenant) + "/" + encode(uniqueId);
        Proxy proxy = proxy(proxyServer);

        try
        {
            setState(client, s, CONNECTING);
            diag(client, s, "connecting to " + devicePath);
            HttpURLConnection c = open(devicePath + "/session", proxy, "POST");
            send(c, attribs);
            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_FORBIDDEN)
                return fail(client, s, OPEN_ERROR);
            if (status == HttpURLConnection.HTTP_UNAVAILABLE)
                return fail(client, s, TPP_BUSY);
            if (status != HttpURLConnection.HTTP_OK)
                return fail(client, s, SYNC_FAILURE);
            byte[] cmdBytes = read(c);
            String cmdText = new String(cmdBytes, StandardCharsets.UTF_8);
            Element cmd = parse(cmdBytes).getDocumentElement();

            client.tppVersionCallback(cmd.getAttribute("tpp"));
            client.timeCallback(cmd.getAttribute("time"));
            client.syncTypeCallback(intAttr(cmd, "syncType"), intAttr(cmd, "firstSync"));
            client.syncCmdFileCallback(cmdText);

            setState(client, s, DOWNLOADING_FILE_LIST);
            for (Element e : children(cmd, "SendAll"))
                client.markAllFilesForSendCallback(intAttr(e, "id"), e.getAttribute("type"));

            setState(client, s, DOWNLOADING_FILES);
            for (Element e : children(cmd, "File"))
                receiveFile(client, s, e, base, proxy);
            for (Element e : children(cmd, "Option"))
                client.optionReceivedCallback(intAttr(e, "id"), e.getAttribute("securityKey"), e.getAttribute("cData"), e.getAttribute("type"),
                        e.getAttribute("encryption"), e.getAttribute("expiryDate"), e.getAttribute("action"), e.getAttribute("name"));
            for (Element e : children(cmd, "Upgrade"))
                client.upgradeAvailableCallback(intAttr(e, "id"), absolute(base, e.getAttribute("href")), intAttr(e, "length"), e.getAttribute("securityKey"),
                        e.getAttribute("cData"), e.getAttribute("deployTime"), 0);

            setState(client, s, UPLOADING_FILES);
            int sendCmdId = intAttr(cmd, "sendCmdId");
            Object next;
            while ((next = client.getSendFileDataCallback(sendCmdId)) != null)
            {
                FileData file = (FileData) next;
                HttpURLConnection put = open(devicePath + "/files/" + encodePath(file.getName()), proxy, "PUT");
                put.setRequestProperty("X-File-Type", file.getType());
                put.setRequestProperty("X-File-Timestamp", file.getTimestamp());
                put.setRequestProperty("X-Tech-Id", file.getTechId());
                send(put, file.getContents());
                if (put.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return fail(client, s, SYNC_FAILURE);
                s.log.add("<FileSent name=\"" + escape(file.getName()) + "\" length=\"" + file.getLength() + "\"/>");
                client.fileSentCallback(file.getTag());
            }

            setState(client, s, DISCONNECT);
            StringBuilder log = new StringBuilder("<SyncLog uniqueId=\"" + escape(uniqueId) + "\">");
            for (String line : s.log)
                log.append(line);
            String logText = log.append("</SyncLog>").toString();
            HttpURLConnection end = open(devicePath + "/end", proxy, "POST");
            send(end, logText.getBytes(StandardCharsets.UTF_8));
            if (end.getResponseCode() != HttpURLConnection.HTTP_OK)
                return fail(client, s, SYNC_FAILURE);
            int result = Integer.parseInt(new String(read(end), StandardCharsets.UTF_8).trim());
            client.syncLogFileCallback(logText);

            setState(client, s, COMPLETE);
            setState(client, s, IDLE);
            // The server's code (success or holding bin) unless an offered upgrade was skipped.
            return result == SUCCESS && s.upgradeSkipped ? SUCCESS_UPGRADE_SKIPPED : result;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "tscSync: " + e);
            return fail(client, s, NETWORK_ERROR);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "tscSync: bad reply from the server", e);
            return fail(client, s, SYNC_FAILURE);
        }
    }

    /** Downloads into the preferred temp folder and hands the temp path to the client. */
    private static void receiveFile(StrataSyncClient client, Session s, Element e, String base, Proxy proxy) throws IOException
    {
        String name = e.getAttribute("name");
        HttpURLConnection c = open(absolute(base, e.getAttribute("href")), proxy, "GET");
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("GET " + name + ": HTTP " + c.getResponseCode());
        byte[] contents = read(c);
        int dot = name.lastIndexOf('.');
        String format = dot >= 0 ? name.substring(dot + 1) : "";
        if (s.tmpDir != null)
        {
            File tmp = File.createTempFile("recv", ".tmp", new File(s.tmpDir));
            OutputStream out = new FileOutputStream(tmp);
            try
            {
                out.write(contents);
            }
            finally
            {
                out.close();
            }
            client.fileReceivedCallback(intAttr(e, "id"), name, null, contents.length, 0, e.getAttribute("type"), format, e.getAttribute("timestamp"), 0L, 0L, "", "", tmp.getAbsolutePath());
        }
        else
        {
            client.fileReceivedCallback(intAttr(e, "id"), name, contents, contents.length, 0, e.getAttribute("type"), format, e.getAttribute("timestamp"), 0L, 0L, "", "", "");
        }
    }

    private static int fail(StrataSyncClient client, Session s, int result)
    {
        Log.e(LOG_TAG, "tscSync: " + tscGetResultDesc(result));
        setState(client, s, ERROR);
        setState(client, s, IDLE);
        return result;
    }

    private static void setState(StrataSyncClient client, Session s, int state)
    {
        int previous = s.state;
        s.state = state;
        client.stateChangedCallback(state, previous);
    }

    private static void diag(StrataSyncClient client, Session s, String message)
    {
        if (s.diagnostics > 0)
            client.diagnosticCallback(s.diagnostics, message);
    }

    // The proxy setting is "http://user:pass@host:port"; empty means none.
    private static Proxy proxy(String proxyUrl)
    {
        if (proxyUrl == null || proxyUrl.isEmpty())
            return Proxy.NO_PROXY;
        URI uri = URI.create(proxyUrl);
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(uri.getHost(), uri.getPort()));
    }

    private static HttpURLConnection open(String url, Proxy proxy, String method) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
        c.setConnectTimeout(5000);
        c.setReadTimeout(30000);
        c.setRequestMethod(method);
        return c;
    }

    private static void send(HttpURLConnection c, byte[] body) throws IOException
    {
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(body.length);
        OutputStream out = c.getOutputStream();
        try
        {
            out.write(body);
        }
        finally
        {
            out.close();
        }
    }

    private static byte[] read(HttpURLConnection c) throws IOException
    {
        InputStream in = c.getInputStream();
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    private static Document parse(byte[] xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String attrib(Element mainframe, String name)
    {
        for (Element e : children(mainframe, "Attrib"))
            if (name.equals(e.getAttribute("name")))
                return e.getAttribute("value");
        return "";
    }

    private static ArrayList<Element> children(Element parent, String tag)
    {
        ArrayList<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            list.add((Element) nodes.item(i));
        return list;
    }

    private static int intAttr(Element e, String name)
    {
        String value = e.getAttribute(name);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static String absolute(String base, String href)
    {
        return href.contains("://") ? href : base + href;
    }

    private static String encode(String segment)
    {
        try
        {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String encodePath(String path)
    {
        StringBuilder sb = new StringBuilder();
        for (String segment : path.split("/"))
        {
            if (sb.length() > 0)
                sb.append('/');
            sb.append(encode(segment));
        }
        return sb.toString();
    }

    private static String escape(String text)
    {
        return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
