package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the host's location and the reverse-geocoding server together: attach() starts a
 * GeocodingServer on loopback with the place list the system property "geocoding.places" names
 * (a file of lines "LAT,LON,ADDRESS"; a small built-in list otherwise), points the app's config keys
 * servers.geocoding and servers.onlineProbe at it, and gives the device a fix (system property
 * "location" = "LAT,LON", the first place otherwise) through Robolectric's LocationManager shadow.
 * The fix reaches the app only if location permission was granted before the app started
 * (grantLocationPermission), as LocationProvider starts listening once, at boot.
 */
public final class GeocodingStandIn
{
    private static final List<String> DEFAULT_PLACES = Arrays.asList(
            "48.8584,2.2945,5 Avenue Anatole France 75007 Paris France",
            "51.5007,-0.1246,Westminster London SW1A 0AA United Kingdom",
            "40.6892,-74.0445,Liberty Island New York NY 10004 USA");

    private static GeocodingServer _server;

    private GeocodingStandIn()
    {
    }

    public static GeocodingServer getServer()
    {
        return _server;
    }

    public static void attach() throws IOException
    {
        String file = System.getProperty("geocoding.places", "");
        List<GeocodingServer.Place> places = GeocodingServer.parsePlaces(file.isEmpty() ? DEFAULT_PLACES
                : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
        start(places);
        String fix = System.getProperty("location", "");
        if (!fix.isEmpty())
            giveFix(Double.parseDouble(fix.split(",")[0]), Double.parseDouble(fix.split(",")[1]));
        else if (!places.isEmpty())
            giveFix(places.get(0).Latitude, places.get(0).Longitude);
    }

    /** Starts the server with the given places and points the app's config keys at it. */
    public static GeocodingServer start(List<GeocodingServer.Place> places) throws IOException
    {
        if (_server != null)
            _server.close();
        _server = new GeocodingServer(0, places);
        FCMobileApp.getConfig().setProperty("servers.geocoding", _server.getUrl());
        // The connectivity probe only needs a TCP port that accepts: the server's own.
        FCMobileApp.getConfig().setProperty("servers.onlineProbe", "127.0.0.1:" + _server.getPort());
        return _server;
    }

    /** The host's part before the app starts: the user granted location access. */
    public static void grantLocationPermission()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Turns the gps provider on and delivers a fresh fix at the coordinates. */
    public static void giveFix(double latitude, double longitude)
    {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** Turns every location provider off: the device has no fix to give. */
    public static void noFix()
    {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders())
            shadowOf(manager).setProviderEnabled(provider, false);
    }
}
