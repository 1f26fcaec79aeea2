package hosts;

import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the status server that MainWindow's daily status check reads (config key
 * servers.status, by default the vendor's fcm-status host). Plain HTTP on 127.0.0.1: a GET of
 * /cmdline?cmd=get-fcmclassic-status answers 200 OK with the status it was given, either the
 * latest version ("7") or a termination time ("x,1767225600000", ms since 1970). With no status
 * set it answers 503, which the app treats like being offline.
 *
 * Start: serve(status) before the app's main screen resumes (the check runs then, once a day).
 * By hand: java -cp target/test-classes hosts.StatusServer PORT STATUS, then set servers.status
 * (user_config.xml) to http://127.0.0.1:PORT/cmdline?cmd=get-fcmclassic-status.
 */
public class StatusServer implements Closeable
{
    private final HttpServer _server;
    private volatile String _status;

    public StatusServer(int port, String status) throws IOException
    {
        _status = status;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/cmdline", this::handle);
        _server.start();
    }

    /** Starts a server on a free loopback port and points the app's servers.status at it. */
    public static StatusServer serve(String status) throws IOException
    {
        StatusServer server = new StatusServer(0, status);
        FCMobileApp.getConfig().setProperty("servers.status", server.getUrl());
        return server;
    }

    /** The URL to give the app as servers.status. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/cmdline?cmd=get-fcmclassic-status";
    }

    public void setStatus(String status)
    {
        _status = status;
    }

    @Override
    public void close()
    {
        _server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException
    {
        String status = _status;
        boolean known = "cmd=get-fcmclassic-status".equals(x.getRequestURI().getQuery());
        byte[] body = (known && status != null ? status : "").getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(!known ? 404 : status != null ? 200 : 503, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        StatusServer server = new StatusServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("status server at " + server.getUrl());
    }
}
