/*
 * Tracks the screen orientation relative to the device's natural orientation and turns the user's
 * orientation settings into ActivityInfo orientation constants. It also offers static helpers for
 * theme dimensions, bar heights and list view sizing. The constructor works out the natural
 * orientation first, then the current one, and registers an accelerometer listener. Every sensor
 * event, like onConfigurationChanged, re-runs getOrientationImpl, and a change raises a
 * "CurrentOrientation" property change. OnOrientationChanged stores the chosen ActivityInfo value
 * in _sensorSetting, which getRequestedOrientation returns unless the screen is too small.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.setup.OrientationChangeEventArgs;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.fcmobile.ui.settings.ScreenOrientation;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class FCWindowManager extends ContextWrapper implements INotifyPropertyChanged
{
	/**
	 * Context of the most recently constructed instance; the static helpers fall back to it when
	 * handed null, and it stays null until the first construction.
	 */
	private static Context CONTEXT;
	
	/**
	 * With these values, screens whose smaller side is under MIN_SCREEN_HEIGHT dp are forced to portrait in
	 * getRequestedOrientation.
	 */
	private static final boolean ENABLE_UI_LOCKING = true;
	private static final boolean LOCK_TABLETS_LANDSCAPE = false;
	private static final int MIN_SCREEN_HEIGHT = 500;

	/**
	 * Raised with the property name "CurrentOrientation" by getOrientationImpl and
	 * OnOrientationChangedImpl, and handed out through PropertyChanged().
	 */
	private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
	/**
	 * Natural orientation, fixed once in the constructor; getOrientationImpl maps every rotation
	 * relative to it.
	 */
	private ScreenOrientation _defaultOrientation;
	/**
	 * Last orientation computed by getOrientationImpl; it is compared against the new result to
	 * decide whether to raise a change.
	 */
	private ScreenOrientation _orientation;
	private boolean _isOrientationLocked;
	private boolean _useSystemSettings;
	/**
	 * An ActivityInfo.SCREEN_ORIENTATION_* value; it is UNSPECIFIED until OnOrientationChanged
	 * picks portrait, landscape, a reverse variant or sensor.
	 */
	private int _sensorSetting;
	
	/**
	 * Maps an attribute id to its last resolved pixel size; getAttribute falls back to it when
	 * there is no context or the theme lookup fails.
	 */
	private static final ConcurrentHashMap<Integer, Integer> ATTRIBUTE_MAP = new ConcurrentHashMap<Integer,Integer>();
	private static final ILogger _Logger = FCMLog.getLogger(FCWindowManager.class);
	/**
	 * Starts at 100 px and is overwritten with the status bar height whenever getStatusBarHeight
	 * resolves one; it serves as the default for both status and action bar heights.
	 */
	private static int UNKNOWN_ACTION_BAR_HEIGHT = 100;
	
	public FCWindowManager(Context context)
	{
		super(context);
		if (context == null)
			throw new RuntimeException( 
				"WindowManager passed null context!"
			);
		CONTEXT = context;
		
		// Determine default orientation
		_Logger.Trace("Determining Default Orientation");
		// Order matters: getOrientationImpl's switch compares against _defaultOrientation, and
		// _orientation needs a value for its change check, so both are set before the first call.
		_defaultOrientation = getDefaultOrientation();
		_orientation = _defaultOrientation;
		
		// Now determine the proper orientation
		_Logger.Trace("Determining Current Orientation");
		getOrientationImpl();
		
		_Logger.Trace("Registering Orientation Handler");
		SensorManager sManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE); 
		 
		// Without an accelerometer no listener is registered, and then only onConfigurationChanged
		// re-runs getOrientationImpl.
		if (sManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
		    // At least one accelerometer is available, safe to continue our work  
			Sensor gSensor = sManager.getSensorList( Sensor.TYPE_ACCELEROMETER ).get(0);
			SensorEventListener gListener = new SensorEventListener() 
			{
				
				@Override
				public void onSensorChanged(SensorEvent event) 
				{
					// Runs on every accelerometer reading at SENSOR_DELAY_UI rate; listeners hear
					// about it only when the mapped orientation actually changes.
					getOrientationImpl();
				}
				
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) 
				{}
			};
			sManager.registerListener(gListener, gSensor, SensorManager.SENSOR_DELAY_UI);
		}

		// getRequestedOrientation returns this value until OnOrientationChanged replaces it.
		_sensorSetting = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}
	
	/**
	 * Row height comes from the theme's listPreferredItemHeightSmall; if that can't be resolved
	 * and isn't cached, getAttribute returns 0 and the list is sized to 0.
	 */
	public static void resizeListView(ListView listView, Activity context)
	{
		// There will be cases where this is null, such as in a dialog fragment and in this case, just use a standard small list
		int defaultHeight = getAttribute(context, android.R.attr.listPreferredItemHeightSmall);
		// Call the default behavior
		resizeListView(listView, context, defaultHeight);
	}
	
	/**
	 * Sets the list's height to defaultHeight times the adapter's count, e.g. 5 rows at 96 px
	 * gives 480 px, and an empty adapter gives 0. A null activity leaves the layout untouched, and
	 * the list must already have an adapter and layout params.
	 */
	public static void resizeListView(ListView listView, Activity context, int defaultHeight)
	{
		// There will be cases where this is null, such as in a dialog fragment and in this case, just use a standard small list
		if(context != null)
		{
			// Get the layout preferences for the listView, which will be used to create all the elements
		    ViewGroup.LayoutParams params = listView.getLayoutParams();

		    int count = listView.getAdapter().getCount();
		    if(count != 0)
		    	params.height = defaultHeight * count;
		    else
		    	params.height = 0;
		    listView.setLayoutParams(params);
		}
	}
	
	public static int getAttribute(Context context, int defaultId)
	{
		return getAttribute(context, defaultId, 0);
	}
	
	/**
	 * Resolves a theme dimension attribute to pixels in three layers: defaultSize first, then any
	 * cached value for id, then a live theme lookup that also refreshes the cache. If the lookup
	 * finds nothing or both methods throw, the cached value or the default is returned. A null
	 * context falls back to CONTEXT.
	 */
	public static int getAttribute(Context context, int id, int defaultSize)
	{
		int rval = defaultSize;
		if(ATTRIBUTE_MAP.containsKey(id))
			rval = ATTRIBUTE_MAP.get(id);
		
		if(context == null)
			context = CONTEXT;
		
		if(context != null)
		{
			try
			{
				TypedValue tv = new TypedValue();
				Theme theme = context.getTheme();
				boolean isFound = theme.resolveAttribute(id, tv, true);
				if(isFound)
				{
					// Converts the complex dimension with rounding, e.g. 56dp at density 2.0 gives
					// 112 px.
					rval = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
					ATTRIBUTE_MAP.put(id, rval);
				}			
			}
			catch(Exception ex)
			{
				_Logger.Warn("Error determining attribute via primary method.", ex);
				try
				{
					TypedArray  styledAttributes = context.getTheme().obtainStyledAttributes(new int[] { id });
					// getDimension returns a float pixel value and the cast truncates it, e.g.
					// 112.6 becomes 112, unlike the rounding of the primary path; an attribute
					// missing from the theme gives 0 here.
					rval = (int) styledAttributes.getDimension(0, 0);
					ATTRIBUTE_MAP.put(id, rval);
					styledAttributes.recycle();
				}
				catch(Exception vEx)
				{
					_Logger.Warn("Error determining attribute via alt method.", vEx);
				}
			}
		}
		return rval;
	}
	
	/**
	 * Looks up the platform dimen status_bar_height by name; if that id doesn't exist or no
	 * context is available, the last known value (initially 100 px) is returned. A found value is
	 * also stored in UNKNOWN_ACTION_BAR_HEIGHT, so later getActionBarHeight calls use it as their
	 * default.
	 */
	public static int getStatusBarHeight(Context context)
	{
		int rval = UNKNOWN_ACTION_BAR_HEIGHT;
		if(context == null)
			context = CONTEXT;
		if(context != null)
		{
			int rid = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		    if (rid > 0) 
			{
		    	rval = context.getResources().getDimensionPixelSize(rid);
		    	UNKNOWN_ACTION_BAR_HEIGHT = rval;
			}
		}
		return rval;
	}
	
	/**
	 * actionBarSize goes through getAttribute, so a cached or themed value wins;
	 * UNKNOWN_ACTION_BAR_HEIGHT applies only when neither exists.
	 */
	public static int getActionBarHeight(Context context)
	{
		return getAttribute(context, android.R.attr.actionBarSize, UNKNOWN_ACTION_BAR_HEIGHT);
	}
	
	/**
	 * The device is naturally landscape if the display is unrotated or upside down while the
	 * configuration is landscape, or turned a quarter while the configuration is portrait. E.g. a
	 * phone held sideways reports ROTATION_90 with a landscape configuration and yields Portrait.
	 */
	private ScreenOrientation getDefaultOrientation()
	{
		WindowManager windowManager =  (WindowManager) getSystemService(WINDOW_SERVICE);
		Configuration config = getResources().getConfiguration();
		
		// Determine default orientation based on rotation and config
		ScreenOrientation rval;
		int rotation = windowManager.getDefaultDisplay().getRotation();
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && 
	         config.orientation == Configuration.ORIENTATION_LANDSCAPE)) 
			rval = ScreenOrientation.Landscape;
		else if (((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && 
				config.orientation == Configuration.ORIENTATION_PORTRAIT)) 
			rval = ScreenOrientation.Landscape;
		else
			rval = ScreenOrientation.Portrait;
		return rval;
	}
	
	/**
	 * Produces a tab-indented line with the localized orientation name plus one mode tag, checked
	 * in the order locked, system-determined, then auto-rotate. E.g. Landscape with the lock on
	 * gives a tab then the localized forms of Landscape (Locked).
	 */
	public String getCurrentOrientation()
	{
		return String.format( 
			"\t%s %s",
			RStringResolver.getLocalized( _orientation.toString() ),
			getIsOrientationLocked() ? RStringResolver.getLocalized("(Locked)") : 
				( getUseSystemSettings() ? RStringResolver.getLocalized("(System Determined)") : RStringResolver.getLocalized("(Auto-Rotate)") )
		);
	}
	
	public ScreenOrientation getOrientation()
	{
		return _orientation;
	}
	
	@Background
	protected void getOrientationImpl()
	{
	    WindowManager windowManager =  (WindowManager) getSystemService(WINDOW_SERVICE);
	    int rotation = windowManager.getDefaultDisplay().getOrientation(); 
	    
	    // Keep track of orientation
	    ScreenOrientation original = _orientation;
	    
	    switch (rotation) 
	    {
	        case Surface.ROTATION_0:
	        	_orientation = ((_defaultOrientation == ScreenOrientation.Portrait) ? ScreenOrientation.Portrait : ScreenOrientation.Landscape);
	            break;
	        case Surface.ROTATION_90:
	        	_orientation = ((_defaultOrientation == ScreenOrientation.Portrait) ? ScreenOrientation.Landscape : ScreenOrientation.ReversePortrait);
	            break;
	        case Surface.ROTATION_180:
	        	_orientation = ((_defaultOrientation == ScreenOrientation.Portrait) ? ScreenOrientation.ReversePortrait : ScreenOrientation.ReverseLandscape);
	            break;
	        default:
	        	_orientation = ((_defaultOrientation == ScreenOrientation.Portrait) ? ScreenOrientation.ReverseLandscape : ScreenOrientation.Portrait);
	            break;
	    }
	    
	    // If the orientation did change, notify via property change.
	    if(original != _orientation)
	    	_propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs("CurrentOrientation"));
	}

	@Override
	public IPropertyChangedEvent PropertyChanged()
	{
		return _propertyChangedEvent;
	}
	
	/**
	 * ContextWrapper declares no such method, so this is not a framework callback; it re-runs
	 * getOrientationImpl only when its owner forwards a configuration change.
	 */
	public void onConfigurationChanged (Configuration newConfig)
	{
		getOrientationImpl();
	}
	
    public boolean getIsOrientationLocked()
    {
        return _isOrientationLocked;
    }

    public boolean getUseSystemSettings()
    {
        return _useSystemSettings;
    }

    private void setIsOrientationLocked( boolean isOrientationLocked )
    {
    	_isOrientationLocked = isOrientationLocked;
    }
    
    private void setUseSystemSettings(boolean useSystemSetting)
    {
    	_useSystemSettings = useSystemSetting;
    }
    
    public int OnOrientationChanged(OrientationChangeEventArgs orientation)
    {
    	return OnOrientationChangedImpl(orientation);
    }
    
    /**
     * Applies the new lock and system flags, then picks _sensorSetting with system settings first,
     * then the lock, else sensor-driven rotation. A change event fires only when one of the two
     * flags flipped, so changing just the preferred orientation while locked raises none. E.g.
     * locked, not system, with Landscape preferred, returns SCREEN_ORIENTATION_LANDSCAPE.
     */
    private int OnOrientationChangedImpl(OrientationChangeEventArgs orientation)
    {
        boolean oldLocked = getIsOrientationLocked();
        boolean oldSystem = getUseSystemSettings();
        
        boolean refresh = false;
        
        setIsOrientationLocked( orientation.getIsOrientationLocked() );
        setUseSystemSettings( orientation.getUseSystemSetting() );

        if (oldLocked != getIsOrientationLocked())
            refresh = true;

        if (oldSystem != getUseSystemSettings())
            refresh = true;
        
        // Reset indicator
        _sensorSetting = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        
        if (getUseSystemSettings())
        	_Logger.Debug("Use System Setting");
        else if (getIsOrientationLocked())
        {
        	_Logger.Debug(orientation.getPreferredOrientation().toString());
            // There is no default case: a value not listed keeps UNSPECIFIED.
            switch (orientation.getPreferredOrientation())
            {
                case Portrait:
                	_sensorSetting = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                	_Logger.Debug("Locking to Portrait");
                    break;
                case Landscape:
                	_sensorSetting = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                	_Logger.Debug("Locking to Landscape");
                	break;
                case ReversePortrait:
                	_sensorSetting = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                	_Logger.Debug("Locking to Reverse Portrait");
                	break;
                case ReverseLandscape:
                	_sensorSetting = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                	_Logger.Debug("Locking to Reverse Landscape");
                	break;
            }
        }
        else
        {
        	_sensorSetting = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        	_Logger.Debug("Auto Rotate");
        }

        if (refresh)
        {
        	_propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs("CurrentOrientation"));
        }
        
        return _sensorSetting;

    }
    
    /**
     * Returns _sensorSetting unless the smaller screen side is under 500 dp, in which case
     * portrait is forced. E.g. 720x1280 px at 320 dpi gives 720*160/320 = 360 dp, so portrait;
     * 1200x1920 px at 240 dpi gives 800 dp, and the stored setting stands.
     */
    @SuppressWarnings("deprecation")
	public int getRequestedOrientation()
    {
    	int rvalue = _sensorSetting;
    	DisplayMetrics dm = getResources().getDisplayMetrics();
    	int height = dm.heightPixels;
    	int width = dm.widthPixels;
    	float dpi = dm.densityDpi;
    	// Smaller screen side in density-independent pixels
    	float smallestHeight = (float) Math.min(width, height) * 160.0f / dpi;
    	_Logger.Info("Screen Height: " + String.valueOf(smallestHeight));

    	// Small screens are always locked to portrait
    	if(smallestHeight < MIN_SCREEN_HEIGHT && ENABLE_UI_LOCKING && !LOCK_TABLETS_LANDSCAPE)
    		rvalue = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    	return rvalue;
    }
}
