package com.daldevex.fit.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;

import com.daldevex.fit.dotnet.EventResetMode;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.hacks.AwfulSynchHTTPGet;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide location source reached through getLocationProvider after Init. It combines the
 * providers' last known fixes with live updates delivered on a dedicated HandlerThread, and turns
 * fixes into street addresses with a static cache.
 */
public class LocationProvider implements ILocationProvider
{
    private static ILocationProvider PROVIDER;

    private static ILogger LOGGER = FCMLog.getLogger("LocationProvider");

    /**
     * Ten minutes (600000 ms): fixes older than this are never handed out.
     */
    private static final int IGNORE_LOCATION = 10 * 60 * 1000;
    /**
     * Five seconds: the longest getSynchLocation blocks waiting for a new fix.
     */
    private static final int TIMEOUT = 5 * 1000;
    /**
     * Two minutes (120000 ms): a cached fix this recent skips live updates. This is also the
     * minimum update interval and the "significantly newer/older" window in isBetterLocation.
     */
    private static final int WAIT_BEFORE_UPDATE = 2 * 60 * 1000;
    private static final int MINIMUM_METERS = 5;

    private static IApplicationStatus STATUS;

    /**
     * Holds only successful lookups, so failed ones are retried; read and written under LOCK.
     */
    private static final HashMap<Location, String> ADDRESS_MAP = new HashMap<>();
    private static Object LOCK = new Object();

    private Context _context;
    private EventWaitHandle _waitHandle;
    private volatile Location _lastKnownLocation;
    private String _gps = "gps";
    private String _network = "network";
    private LocationManager _locationManager;
    private LocationListener _listener;
    private HandlerThread _locationThread;
    private Handler _locationHandler;
    private volatile boolean _listeningForUpdates;

    private LocationProvider(IApplicationStatus status, Context context)
    {
        LOGGER.Debug("Created new LocationProvider");
        // Manual reset: registerNewLocation sets it and getSynchLocation resets it before checking,
        // so a fix registered before the wait starts is still seen.
        this._waitHandle = new EventWaitHandle(false, EventResetMode.ManualReset);
        this._context = context;
        LocationProvider.STATUS = status;
        this._locationManager = (LocationManager)this._context.getSystemService(Context.LOCATION_SERVICE);
        this._listener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                LocationProvider.this.registerNewLocation(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) { }

            @Override
            public void onProviderEnabled(String s) { }

            @Override
            public void onProviderDisabled(String s) { }
        };
        // Updates are requested from this thread, so the listener's callbacks arrive here rather
        // than on the caller's thread.
        this._locationThread = new HandlerThread("LocationUpdateThread");
        this._locationThread.start();
        this._locationHandler = new Handler(this._locationThread.getLooper());
        // Runs before PROVIDER is assigned, so a recent cached fix is available from the start.
        this.checkForUpdatedLocation();

        // Init assigns PROVIDER afterwards regardless of this check.
        if(LocationProvider.PROVIDER == null)
            LocationProvider.PROVIDER = this;
    }

    public static ILocationProvider getLocationProvider()
    {
        // Callers never get null; without Init they get a new NullLocationProvider on each call.
        if(LocationProvider.PROVIDER == null)
        {
            LOGGER.Warn("LocationProvider was not initialized.");
            return new NullLocationProvider();
        }
        else
            return LocationProvider.PROVIDER;
    }

    /**
     * Each call builds a new instance with its own LocationUpdateThread and replaces the previous
     * provider.
     */
    public static void Init(IApplicationStatus status, Context context)
    {
        LocationProvider.PROVIDER = new LocationProvider(status, context);
    }


    private synchronized void registerNewLocation(Location newLocation)
    {
        // Register the location with the class if it's better than the last registered location.
        // This method fires whenever a new location is registered with threads waiting on a location.

        // Don't register null locations.
        if(newLocation != null)
        {
            // With nothing registered yet, any fix is accepted.
            if(this.isBetterLocation(newLocation, this._lastKnownLocation))
            {
                this._lastKnownLocation = newLocation;
                LOGGER.Info("Location updated by " + (newLocation.getProvider() == null ? "Unknown" : newLocation.getProvider()));
                //No longer need location updates.
                this._locationManager.removeUpdates(this._listener);
                this._listeningForUpdates = false;
            }

            // Regardless, signal waiting threads.
            this._waitHandle.Set();
        }
    }

    private boolean checkForUpdatedLocation()
    {
        // Check for an updated location.
        // If a relatively recent cached location is found, register it and return true.
        // Otherwise, initiate updates and return false.

        // This will only be false if it isn't listening for updates.
        if(!this._listeningForUpdates)
        {
            Location cachedLocation = this.checkForCachedLocation();
            if(cachedLocation != null)
            {
                // Check to see if cached location is less than 2 minutes old.
                long currentTime = new Date().getTime();
                boolean isRecentEnough = (currentTime - cachedLocation.getTime()) <= LocationProvider.WAIT_BEFORE_UPDATE;
                if(isRecentEnough)
                {
                    LOGGER.Info("Registering cached location.");
                    // registerNewLocation may keep the existing fix if that one is better; true is
                    // returned either way.
                    this.registerNewLocation(cachedLocation);
                    return true;
                }
            }

            if(!this.locationProvidersAvailable())
            {
                LOGGER.Warn("No location services available.");
            }
            else
            {
                LOGGER.Info("Looking for an updated location...");
                // Set before the request is posted, so a second call made in the meantime does
                // not post a duplicate.
                this._listeningForUpdates = true;
                // Posted rather than run here because requestLocationUpdates binds the listener to
                // the calling thread's Looper, and the HandlerThread has one.
                this._locationHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Below API 23 permissions are granted at install; from 23 on, either fine
                        // or coarse suffices.
                        if(Build.VERSION.SDK_INT < 23
                                || ContextCompat.checkSelfPermission(LocationProvider.this._context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(LocationProvider.this._context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {

                            // Both providers share one listener, so the first accepted fix from
                            // either one stops both.
                            if(LocationProvider.this.checkForProvider(LocationProvider.this._network))
                                LocationProvider.this._locationManager.requestLocationUpdates(LocationProvider.this._network,
                                        LocationProvider.WAIT_BEFORE_UPDATE, MINIMUM_METERS, LocationProvider.this._listener);

                            if(LocationProvider.this.checkForProvider(LocationProvider.this._gps))
                                LocationProvider.this._locationManager.requestLocationUpdates(LocationProvider.this._gps,
                                        LocationProvider.WAIT_BEFORE_UPDATE, MINIMUM_METERS, LocationProvider.this._listener);
                        }
                        else
                        {
                            LocationProvider.this._listeningForUpdates = false;
                        }
                    }
                });
            }
        }

        // If there's no cached location and a service is available, assume there will be an updated location.
        return false;
    }

    private boolean checkForProvider(String providerName)
    {
        // Checking the provider list first means an absent provider counts as unavailable rather
        // than being queried.
        return this._locationManager.getAllProviders().contains(providerName) && this._locationManager.isProviderEnabled(providerName);
    }

    private boolean locationProvidersAvailable()
    {
        // Note that this does NOT check the Android fine location permission.
        return this.checkForProvider(this._network) || this.checkForProvider(this._gps);
    }

    private Location checkForCachedLocation()
    {
        // Check the cached locations from the network and GPS providers and return the better one.
        Location rtn = null;
        // On API 23+ with neither fine nor coarse permission granted, returns null without
        // touching LocationManager.
        if(Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(this._context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this._context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Do nothing.
        }
        else
        {
            Location nL = this._locationManager.getLastKnownLocation(this._network);
            Location gPSL = this._locationManager.getLastKnownLocation(this._gps);
            // isBetterLocation returns true whenever nL is null, even if gPSL is null too, hence
            // the null check below.
            if(isBetterLocation(gPSL, nL))
            {
                if (gPSL != null)
                {
                    rtn = gPSL;
                    LOGGER.Info("Found cached GPS location");
                }
            }
            else if(nL != null)
            {
                rtn = nL;
                LOGGER.Info("Found cached network location");
            }
        }

        return rtn;
    }

    @Override
    public Location getAsynchLocation()
    {
        // Check for location services.
        // See if there is a good, cached location that may be applied to this request.
        // Then check for an updated location in one fell swoop.
        Location rtn = null;
        if(!this.locationProvidersAvailable())
        {
            // If location services are turned off, remove the obsolete location data.
            this._lastKnownLocation = null;
        }

        // This does several things. It initiates a manager to update the location, if it hasn't been
        // initialized yet, and it kicks off a cached location response, if it isn't already running.
        this.checkForUpdatedLocation();

        // Only fills an empty slot; an older registered fix is not replaced here.
        if(this._lastKnownLocation == null)
        {
            // If no location has been updated yet, grab the cached location.
            this._lastKnownLocation = this.checkForCachedLocation();
        }

        if(this._lastKnownLocation != null)
        {
            long currentTime = new Date().getTime();
            // For example, a fix taken 11 minutes ago (660000 ms) exceeds 600000 and yields null,
            // though _lastKnownLocation keeps it.
            boolean isRecentEnough = (currentTime - this._lastKnownLocation.getTime()) <= LocationProvider.IGNORE_LOCATION;
            if(isRecentEnough)
                rtn = this._lastKnownLocation;
        }

        return rtn;
    }

    @Override
    public boolean getSynchLocation(Ref<Location> location)
    {
        assert location != null;
        boolean rtn = false;

        try
        {
            // Paired with popIsBusy in finally, so the busy state is restored even if something
            // throws.
            LocationProvider.STATUS.pushIsBusy();
            // Clears any leftover signal so that WaitOne waits for a registration made after this
            // point.
            this._waitHandle.Reset();

            // With all providers off, "no location" is the answer and counts as success.
            if(!this.locationProvidersAvailable())
            {
                location.item = null;
                rtn = true;
            }
            else if(this.checkForUpdatedLocation() || this._waitHandle.WaitOne(LocationProvider.TIMEOUT))
            {
                // Reached either because a recent cached fix was registered synchronously or
                // because a registration signalled within 5 s. A timeout returns false with item
                // unwritten.
                location.item = this._lastKnownLocation;
                if(this._lastKnownLocation != null)
                {
                    long currentTime = new Date().getTime();
                    boolean isRecentEnough = (currentTime - this._lastKnownLocation.getTime()) <= LocationProvider.IGNORE_LOCATION;
                    if(!isRecentEnough)
                        location.item = null;
                }
                rtn = true;
            }
        }
        finally {
            LocationProvider.STATUS.popIsBusy();
        }

        return rtn;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        boolean rtn;

        if (currentBestLocation == null)
        {
            // A new location is always better than no location
            rtn = true;
        }
        else if(location == null)
        {
            rtn = false;
        }
        else
        {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: a fix 90 s newer (90000 ms) is neither significantly newer nor older, so
            // accuracy decides.
            boolean isSignificantlyNewer = timeDelta > WAIT_BEFORE_UPDATE;
            boolean isSignificantlyOlder = timeDelta < -WAIT_BEFORE_UPDATE;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            if (isSignificantlyNewer)
            {
                rtn = true;
            }
            // If the new location is more than two minutes older, it must be worse
            else if (isSignificantlyOlder)
            {
                rtn = false;
            }
            else
            {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // getAccuracy is a radius in metres, so larger is worse. The int cast truncates
                // toward zero: 10.7 and 10.0 give 0 and count as equal.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Example: a new fix at 250 m against a current one at 40 m gives 210, too much
                // worse to win even from the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate)
                {
                    rtn = true;
                }
                else if (isNewer && !isLessAccurate)
                {
                    rtn = true;
                }
                else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                {
                    rtn = true;
                }
                else
                {
                    rtn = false;
                }
            }
        }

        return rtn;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2)
    {
        // Null-safe: two null provider names count as the same.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    /**
     * Returns null for a null fix or a failed lookup. LOCK is held across the network calls, so
     * concurrent lookups run one at a time.
     */
    public static String getAddress(Location loc)
    {
        synchronized (LOCK)
        {
            String ret;
            if (loc == null)
                ret = null;
            else if (LocationProvider.ADDRESS_MAP.containsKey(loc))
                ret = LocationProvider.ADDRESS_MAP.get(loc);
            else
            {
                // The geocoding address (scheme, host and port) is the config key servers.geocoding.
                ret = LocationProvider._getAddress(loc, FCMobileApp.getConfig().getString("servers.geocoding", "https://maps.googleapis.com"));
                // The second host is tried only after the first fails and only for fixes inside
                // the rough region below.
                if(ret == null && LocationProvider._locationInChina(loc))
                    ret = LocationProvider._getAddress(loc, "https://ditu.google.cn");
            }

            return ret;
        }
    }

    private static boolean _locationInChina(Location loc)
    {
        // Rough check: squared distance in degrees from the approximate geographic center of China.
        return loc != null &&
                Math.pow(35.0 - loc.getLatitude(), 2) + Math.pow(105.0 - loc.getLongitude(), 2) <= 1186;
    }

    private static String _getAddress(Location loc, String host)
    {
        String ret = null;
        try
        {
            // Locale.US keeps '.' as the decimal separator whatever the device locale; for example
            // 45.5, -73.6 becomes "45.500000,-73.600000".
            String query = String.format(Locale.US, "%f,%f", loc.getLatitude(), loc.getLongitude());

            AwfulSynchHTTPGet request = new AwfulSynchHTTPGet(host + "/maps/api/geocode/json?key=YOUR_API_KEY&result_type=street_address&latlng=" + query);
            String contents = request.execute();
            String status = request.getHttpStatus();

            // The body is parsed only when the status reads OK, in any case.
            if(status != null && status.equalsIgnoreCase("OK"))
            {

                JSONObject json = new JSONObject(contents);

                if (json.has("results"))
                {
                    JSONArray results = json.getJSONArray("results");
                    if (results.length() > 0)
                    {
                        // Only the first result's formatted_address is used and cached.
                        JSONObject first = results.getJSONObject(0);
                        if (first.has("formatted_address"))
                        {
                            ret = first.getString("formatted_address");
                            ADDRESS_MAP.put(loc, ret);
                        }
                    }
                }
            }
            else
            {
                LOGGER.Debug("LocationProvider._getAddress: HTTP Status = " + status);
                // The connectivity probe only adds a log line; the result stays null.
                if (!isOnline())
                {
                    LOGGER.Debug("LocationProvider._getAddress: isOnline() is false");
                }
            }
        }
        catch (Exception e)
        {
            // Any network or JSON failure yields null, and nothing is cached.
            ret = null;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * True if a TCP connection to the probe address (config key servers.onlineProbe, host:port)
     * opens within 1500 ms; any IOException gives false. Blocks for up to that long.
     */
    public static boolean isOnline()
    {
        boolean rtn = false;
        try
        {
            int timeoutMs = 1500;
            Socket sock = new Socket();
            String[] probe = FCMobileApp.getConfig().getString("servers.onlineProbe", "8.8.8.8:53").split(":");
            SocketAddress sockaddr = new InetSocketAddress(probe[0], Integer.parseInt(probe[1]));

            sock.connect(sockaddr, timeoutMs);
            sock.close();
            rtn = true;
        } catch (IOException e)
        { }

        return rtn;
    }
}
