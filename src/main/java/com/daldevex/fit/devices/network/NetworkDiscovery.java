package com.daldevex.fit.devices.network;

import android.net.wifi.WifiManager;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.fcmobile.application.settings.IWifi;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks network devices seen during a Wifi scan. Only names containing the FiberChek markers are
 * kept, and devices already configured in the Wifi settings are left out. ItemArrived is raised
 * once for each device added to the list.
 */
public class NetworkDiscovery implements IDiscoveryBase<NetworkDiscoveryInfo>, INetworkDiscovery, INotifyPropertyChanged {
	
	private ILogger logger;

	private Thread.UncaughtExceptionHandler _exceptionHandler;

	private WifiManager _wifiManger;

	/// <summary>
	/// Occurs when a property value changes.
	/// </summary>
	private PropertyChangedEvent _propertyChanged;

	/// <summary>
	/// Call the NotifyPropertyChanged event with the corresponding property name.
	/// </summary>
	private IActionT<String> _updateProperty;

	private ObservableCollection<NetworkDiscoveryInfo> _availableDevices;
	private ObservableProperty<Boolean> _discoveryInProgress;

    private IWifiBroadcastReceiver _receiver = null;

    private EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>> _itemArrived;
    private EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>> _itemRemoved;

    private Object _lock;
    private Set<String> _filterByModels;
    private IWifi _wifiSettings;
  
    private IEventHandlerT<DiscoveryEventArgs<NetworkDiscoveryInfo>> _deviceDiscoveredHandler;
    private IEventHandlerT<DiscoveryEventArgs<NetworkDiscoveryInfo>> _deviceConnectedHandler;
    private IEventHandlerT<EventArgsT<Boolean>> _discoveryStateChangedHandler;
    
	@Override
	public IPropertyChangedEvent PropertyChanged() {
		return _propertyChanged;
	}
	
    /// <summary>
    /// Initializes a new instance of the <see cref="NetworkDiscovery"/> class.
    /// </summary>
    public NetworkDiscovery(IWifi wifiSettings, IWifiBroadcastReceiver receiver) {
    	logger = FCMLog.getLogger(NetworkDiscovery.class);
		// Retrieve handle to WifiManager
		_wifiManger = FCMobileApp.getWifiManager();
    	_propertyChanged = new PropertyChangedEvent();
    	_updateProperty = new IActionT<String>() {
			@Override
			public void Invoke(String item) {
				NotifyPropertyChanged(item);
			}};
    	_availableDevices = new ObservableCollection<NetworkDiscoveryInfo>();    	
    	_discoveryInProgress = new ObservableProperty<Boolean>(this, "DiscoveryInProgress", Boolean.class, _updateProperty);
    	// init observable property; cant be null
        _discoveryInProgress.setValue(false);
        _itemArrived = new EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>>();
        _itemRemoved = new  EventHandlerTDelegate<DiscoveryEventArgs<NetworkDiscoveryInfo>>();
        _lock = new Object();
        _filterByModels = new HashSet<String>();
        _wifiSettings = wifiSettings;
        _receiver = receiver;
        
        _deviceDiscoveredHandler = new IEventHandlerT<DiscoveryEventArgs<NetworkDiscoveryInfo>>( ) {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<NetworkDiscoveryInfo> e) {
				addNewDevice(e.getItem());
			}        	
        };
        
        _deviceConnectedHandler = new IEventHandlerT<DiscoveryEventArgs<NetworkDiscoveryInfo>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<NetworkDiscoveryInfo> e) {
			}
        };
        
        // Keeps DiscoveryInProgress in step with the receiver's discovery start and stop events.
        _discoveryStateChangedHandler = new IEventHandlerT<EventArgsT<Boolean>>() {

			@Override
			public void Invoke(Object sender, EventArgsT<Boolean> e) {
                 setDiscoveryInProgress(e.getValue());  
			}
       	
        };
    }

      /// <summary>
    /// Notifies the property changed.
    /// </summary>
    /// <param name="propertyName">Name of the property.</param>
    protected void NotifyPropertyChanged(String propertyName)
    {
        if (this._propertyChanged != null)
        {
            this._propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
        }
    }

	/**
	 * Starts scanning for avaiable Network devices and to be available for pairing
	 */
    public void scanForDevices(Set<String> filterByModels) {
    	// Models accumulate across calls and are never cleared here. A null set throws
    	// NullPointerException.
    	_filterByModels.addAll(filterByModels);       
    	Thread.UncaughtExceptionHandler curHandler = Thread.getDefaultUncaughtExceptionHandler();
		if(null == _exceptionHandler)
			_exceptionHandler = ExceptionHandler.getInstance();
		// Installs the app handler only if the current default is not already an
		// IExceptionHandler, so an existing one is kept.
		if(!(curHandler instanceof IExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
		}
		_NetworkScanningMethod();
    }

        /// <summary>
    /// Whether a Wifi manager is available.
    /// </summary>
    public boolean getNetworkAvailable() {
    	return _wifiManger != null;        
    }

       /// <summary>
    /// Whether Wifi is enabled.
    /// </summary>
    public boolean getNetworkEnabled() {
        return _wifiManger != null ? _wifiManger.isWifiEnabled() : false;
    }
    
        /// <summary>
    /// Starts a Wifi scan and subscribes to the receiver's events.
    /// </summary>
    private void _NetworkScanningMethod()
    {
    	// Any exception is logged and swallowed, so callers get no failure signal. Handlers are
    	// subscribed only when startScan() returns true.
    	try {
		        if (FCMobileApp.getWifiManager() == null)
		        {
		        	logger.Warn("No Wifi available.");
		        }
		        else if (FCMobileApp.getWifiManager().startScan()) { 
		        	// Clearing happens before subscribing, so the list holds only results from
		        	// this scan. The emptied count is announced right away.
		        	_availableDevices.clear();
		            NotifyPropertyChanged("NumberOfAvailableDevices");
		            // This is set true here; the DiscoveryStateChanged handler sets it back when
		            // the receiver reports a stop.
		            this._discoveryInProgress.setValue(true);
		            // Subscribe to notification events
		            _receiver.DeviceDiscovered().AddHandler(_deviceDiscoveredHandler);		            
		            // The handlers are added again on every successful scan, and this class never
		            // removes them.
		            _receiver.DeviceConnected().AddHandler(_deviceConnectedHandler);		            
		            _receiver.DiscoveryStateChanged().AddHandler(_discoveryStateChangedHandler);
		            logger.Debug("Wifi scan started successfully.");
		        } else {
		        	logger.Warn("Could not start Wifi scan.");
		        }
    	} catch (Exception e) {
    		logger.Error("Error scanning for Wifi devices.", e);
    	}
    }
	    
	    /// <summary>
	    /// Gets a list of the network devices available.
	    /// </summary>
	    /// <returns>
	    /// A list of <see cref="NetworkDiscoveryInfo"/>
	    /// </returns>
	    @Override
	    public Collection<NetworkDiscoveryInfo> GetAvailableItems() {
	        // Returns the live collection rather than a copy, so callers see later clears and
	        // additions.
	        return  this._availableDevices;
	    }

		@Override
		public IEventHandlerTEvent<DiscoveryEventArgs<NetworkDiscoveryInfo>> ItemArrived(){
			return this._itemArrived;
		}

		@Override
		public IEventHandlerTEvent<DiscoveryEventArgs<NetworkDiscoveryInfo>> ItemRemoved(){
			return this._itemRemoved;
		}

		  private void addNewDevice(NetworkDiscoveryInfo device){
			  synchronized (_lock) {
				  // Names containing neither marker are dropped silently. A null device name
				  // throws NullPointerException.
				  String deviceFullName = device.getDeviceName();
				  
				  // Show only FiberChek devices
				  if (deviceFullName.contains("FiberChek") || deviceFullName.contains("FBPP-WiFi"))
  					  _addNewDevice(device);
			  }
		  }
	    
		  /**
		   * Adds the device to the available list if it is neither listed yet nor configured in the Wifi settings,
		   * and raises ItemArrived for it.
		   * @param   device   information describing the discovered device
		   */

		  private void _addNewDevice(NetworkDiscoveryInfo device){

			  // Java monitors are reentrant, so acquiring _lock again from addNewDevice does not
			  // block.
			  synchronized (_lock) {
				  // Duplicates are judged by NetworkDiscoveryInfo.equals, which compares address,
				  // port and name.
				  if (!_availableDevices.contains(device)
						  // if new device, add to the available list
						  && !_wifiSettings.getConfiguredDevices().contains(device)
						  // if unknown device, add to the available list
						  ) {
					  _availableDevices.add(device);
					  // ItemArrived and the property change fire while _lock is held, so handlers
					  // run inside the lock.
					  this._itemArrived.Invoke(this, new DiscoveryEventArgs<NetworkDiscoveryInfo>(device, DiscoveryEventType.ItemArrived));
					  // Update the property value
					  NotifyPropertyChanged("NumberOfAvailableDevices");
					  logger.Info("Network Device " + device.getDeviceName() + " at address " + device.getName() + " is new.");
				  } else {
					  logger.Info("Network Device " + device.getDeviceName() + " at address " + device.getName() + " is not new.");
				  } 
			  }
		  }
	/// <summary>
	/// Sets the state of the discovery in progress.
	/// </summary>
	/// <param name="status">if set to <c>true</c> [status].</param>
	public void setDiscoveryInProgress(boolean status){
	    this._discoveryInProgress.setValue(status);
	}
	
	/**
	 * The value is unboxed here. The constructor sets false, so it is never null when read.
	 */
	public boolean getDiscoveryInProgress(){
        return this._discoveryInProgress.getValue();
	}
	}
