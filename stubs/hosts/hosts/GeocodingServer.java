package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the reverse-geocoding server that LocationProvider.getAddress asks (config key
 * servers.geocoding). Plain HTTP on 127.0.0.1. It answers GET /maps/api/geocode/json?...&latlng=LAT,LON
 * as that server's JSON does: {"status":"OK","results":[{"formatted_address":...}]} naming the place
 * of its list nearest to the coordinates (great-circle distance), or status ZERO_RESULTS with no
 * results when its list is empty or the coordinates cannot be read.
 *
 * The place list is given as lines "LAT,LON,ADDRESS" (the address may hold commas).
 * Start by hand: java -cp target/test-classes hosts.GeocodingServer PORT PLACES-FILE, then set
 * servers.geocoding to http://127.0.0.1:PORT in Downloads/JDSU/FiberChekMOBILE/user_config.xml.
 */
public class GeocodingServer implements Closeable
{
    /** One place of the list. */
    public static final class Place
    {
        public final double Latitude, Longitude;
        public final String Address;

        public Place(double latitude, double longitude, String address)
        {
            Latitude = latitude;
            Longitude = longitude;
            Address = address;
        }
    }

    private final List<Place> _places;
    private final HttpServer _server;

    public GeocodingServer(int port, List<Place> places) throws IOException
    {
        _places = new ArrayList<>(places);
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/maps/api/geocode/json", this::handle);
        _server.start();
    }

    /** Reads lines "LAT,LON,ADDRESS"; blank lines and lines starting with # are skipped. */
    public static List<Place> parsePlaces(List<String> lines)
    {
        List<Place> places = new ArrayList<>();
        for (String line : lines)
        {
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            String[] parts = line.split(",", 3);
            places.add(new Place(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), parts[2].trim()));
        }
        return places;
    }

    /** The address (scheme, host and port) the servers.geocoding key takes. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public int getPort()
    {
        return _server.getAddress().getPort();
    }

    @Override
    public void close()
    {
        _server.stop(0);
    }

    /** The place nearest to the coordinates, or null for an empty list. */
    public Place nearest(double lat, double lon)
    {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : _places)
        {
            double d = distance(lat, lon, p.Latitude, p.Longitude);
            if (d < bestDistance)
            {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** Great-circle distance in radians (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2)
    {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void handle(HttpExchange x) throws IOException
    {
        Place place = null;
        String query = x.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&"))
        {
            if (param.startsWith("latlng="))
            {
                String[] ll = java.net.URLDecoder.decode(param.substring(7), "UTF-8").split(",");
                try
                {
                    place = nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
                }
                catch (RuntimeException e)
                {
                    place = null;
                }
            }
        }
        String body = place == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                : "{\"results\":[{\"formatted_address\":\"" + place.Address.replace("\\", "\\\\").replace("\"", "\\\"")
                        + "\"}],\"status\":\"OK\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        x.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = x.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        GeocodingServer server = new GeocodingServer(Integer.parseInt(args[0]),
                parsePlaces(Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)));
        System.out.println("Geocoding stand-in at " + server.getUrl());
    }
}
