/*
 * Tracks the Orca handsets reported by an IOrcaDevHostDiscovery, wraps each one in an OrcaDevice,
 * and keeps a single selected device. Devices are held both in a map keyed by host name and in an
 * observable list. The constructor builds the selection property and commands first and then calls
 * initOrcaDiscovery, which loads hosts that are already present and subscribes to arrival and
 * removal events. Both event handlers re-post themselves onto the FCMExecutor thread and change
 * the map and list under _lock. Reset flags and the resetting serial number let those handlers
 * treat a device that leaves and returns during a low-level reset differently from a real plug or
 * unplug. Arrival may post an import notification whose action opens an OrcaDeviceSetup, the same
 * setup that SetupOrcaImpl opens through the DeviceSetupOpened event.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyChangeNotifier;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.EventDefinition;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.unity.DependencyOverride;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.dotnet.ActionTDelegate;
import com.daldevex.fit.dotnet.DuplicateNameFixer;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.FCMExecutor;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.INotificationService;
import com.daldevex.fit.fcmobile.application.devices.DeviceSetupCommandWrapper;
import com.daldevex.fit.fcmobile.application.devices.IDeviceSetupCommandProvider;
import com.daldevex.fit.fcmobile.application.settings.ISelections;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.FirmwareResult;
import com.daldevex.fit.smartclassfiber.OrcaHandsetDevHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrcaDeviceManager implements INotifyPropertyChanged, IOrcaDeviceManager, IDeviceSetupCommandProvider
{
    /**
     * Raised by NotifyPropertyChanged; _observablePropChangeHander forwards to it, so changes made
     * through _selectedOrcaProperty appear as this object's PropertyChanged.
     */
    private PropertyChangedEvent _propChangedEvent = new PropertyChangedEvent();
	/**
	 * Held by OnOrcaArrived and OnOrcaRemoved while they read the reset state and change the map
	 * and the list.
	 */
	private Object _lock = new Object();
	/**
	 * Set once discovery is subscribed, so a later call neither re-adds the hosts that are already
	 * present nor attaches the handlers a second time.
	 */
	private boolean _OrcaDiscoveryIntialized = false;
	protected boolean _isDeviceSetupOpen;

	public PropertyChangedEvent PropertyChanged() { return _propChangedEvent; }
	protected void NotifyPropertyChanged(String propertyName) { _propChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName)); }
	
	/// <summary>
    /// Override property changed handling
    /// </summary>
    protected IActionT<String> _observablePropChangeHander = new IActionT<String>(){
		// Receives a property name from ObservableProperty and re-raises it as this object's
		// PropertyChanged event.
		public void Invoke(String item) {
			NotifyPropertyChanged(item);
		}};

    /// <summary>
    /// Tracks whether the device is in state of firmware updating
    /// </summary>
    private boolean _updatingFirmware;

    /// <summary>
    /// Holds the serial number of the device in updating firmware state
    /// </summary>
    private String _updatingFirmwareSerNo;

    /// <summary>
    /// Stores whether the updating device was removed while the update was running
    /// </summary>
    private boolean _unexpectedRemoval;

    /// <summary>
    /// Stores the serial number of the device that is in resetting state
    /// </summary>
    private String _resettingSerNo;
    /**
     * True only while LowLevelResetDevice runs; in that window OnOrcaArrived stores the returning
     * host in _resettingDevHost and OnOrcaRemoved ignores a device whose serial number matches.
     */
    private boolean _lowLevelResetting;
    /**
     * Host under low-level reset; a matching arrival replaces it, and it is cleared once Reset
     * returns.
     */
    private OrcaHandsetDevHost _resettingDevHost;

    /**
     * True only for the duration of HighLevelResetDevice.
     */
    private boolean _highLevelResetting;

    protected List<Object> _keepAliveRefs = new ArrayList<Object>();
    protected IUnityContainer _container;
    protected IApplicationStatus _appStatus;
    protected ILoggerFactory _loggerFactory;
    protected ILogger Logger;
    protected ILogger _commandLogger, _propertyLogger;
    /**
     * Keyed by OrcaHandsetDevHost.getName(); the same OrcaDevice objects are also held in
     * _availableOrcas, and both must be changed together on add and remove.
     */
    protected Map<String, IOrcaDevice>  _availableDevHostsMap;

    /**
     * Kept in arrival order; SelectNextAvailableOrcaImpl always takes index 0.
     */
    protected ObservableCollection<IOrcaDevice> _availableOrcas;
    /**
     * Read-only view returned by getAvailableDevices; OrcaDeviceSetup listens to its
     * CollectionChanged to detect a disconnect.
     */
    protected ReadOnlyObservableCollection<IOrcaDevice> _readOnlyAvailableOrcas;

    /**
     * Compared by reference in SetOrca, OnOrcaRemoved and ForceRemoveDevice, and kept in step with
     * _selectedOrcaProperty, which raises the SelectedDevice notification.
     */
    protected IOrcaDevice _selectedOrca;
    protected ObservableProperty<IOrcaDevice> _selectedOrcaProperty;

    protected CATActionCommandT<IOrcaDevice> _setOrcaCmd;
    protected CATActionCommand _selectNextAvailableOrcaCmd;
    protected CATActionCommandT<IOrcaDevice> _setupOrcaCmd;
    protected ISelections _selectionSettings;
    protected IRaisableEvent _deviceSetupEvent;
    protected IOrcaDevHostDiscovery _orcaDeviceDiscovery;
    private INotificationService _notifications;

    /**
     * Fields are created in an order that matters: the collections, property, commands and
     * services must exist before initOrcaDiscovery, because that call runs OnOrcaArrived at once
     * for hosts that are already attached.
     */
    public OrcaDeviceManager(IOrcaDevHostDiscovery orcaDiscovery, IUnityContainer container,
                                IApplicationStatus appStatus, IEventScope eventScope,
                                ILoggerFactory loggerFactory, INotificationService notifications)
    {
        _container = container;
        _appStatus = appStatus;
        _loggerFactory = loggerFactory;
        Logger = loggerFactory.CreateLogger(this);
        Logger.Debug("Begin creating OrcaDeviceManager...");

        ILogger propertyLogger = loggerFactory.CreateLogger("MPCSelector.ObservableProperty");
        ILogger commandLogger = loggerFactory.CreateLogger("MPCSelector.Command");

        _availableDevHostsMap = new HashMap<String, IOrcaDevice>();
        _availableOrcas = new ObservableCollection<IOrcaDevice>();
        _readOnlyAvailableOrcas = new ReadOnlyObservableCollection<IOrcaDevice>(_availableOrcas);

        // create observable properties
        new PropertyChangeNotifier(this, "SelectedDevice");
        // The property raises its change through _observablePropChangeHander under the name
        // SelectedDevice.
        _selectedOrcaProperty = new ObservableProperty<IOrcaDevice>(this, "SelectedDevice", IOrcaDevice.class, _observablePropChangeHander, propertyLogger);

        _setOrcaCmd = new CATActionCommandT<IOrcaDevice>(this, "SetSelectedOrca",
                                                            new IActionT<IOrcaDevice>()
                                                            { public void Invoke(IOrcaDevice item)
                                                                            { SetOrca(item); }},
                                                            commandLogger);
        _selectNextAvailableOrcaCmd = new CATActionCommand(this, "SelectNextAvailableOrca",
                                                            new IAction()
                                                            { public void Invoke()
                                                                            { SelectNextAvailableOrcaImpl(); }
                                                            },
                                                            commandLogger);
        _setupOrcaCmd = new CATActionCommandT<IOrcaDevice>(this, "SetupOrca",
                                                            new IActionT<IOrcaDevice>()
                                                            { public void Invoke(IOrcaDevice item) {SetupOrcaImpl(item); }},
                                                           commandLogger);
        //
        // setup can execute strategies for commands
        //        
        PropertyEvaluator<Boolean> config = new PropertyEvaluator<Boolean>();
        // SetSelectedOrca can execute only when at least one device is listed; the evaluator uses
        // the AvailableOrcas.Count property path as its trigger.
        config.setEvaluateFunction(new IFuncT<Boolean>(){ public Boolean Invoke() { return _availableOrcas.getCount() > 0; }});
        config.AddPropertyTrigger(this, "AvailableOrcas.Count");
        _setOrcaCmd.ConfigureCanExecuteStrategy(config);

        // Also raised by SetupOrcaImpl and by the import notification's action, so the host can
        // navigate to the setup that comes with the event.
        _deviceSetupEvent = eventScope.getRaisableEvent(EventIDs.Window.DeviceSetupOpened);
        _orcaDeviceDiscovery = orcaDiscovery;
        _notifications = notifications;
        // Runs last, because the arrival handling for hosts that are already present uses every
        // field set above.
        initOrcaDiscovery();
    }
    

    
    /**
     * Present hosts go through OnOrcaArrived before the handlers are attached, so each one is
     * handled the same way as a later arrival.
     */
    protected void initOrcaDiscovery()
    {
        if (!_OrcaDiscoveryIntialized)
        {
            Logger.Debug("Initializing Orca discovery...");

            // Find already active attached Orcas
            for (final OrcaHandsetDevHost m : _orcaDeviceDiscovery.GetAvailableItems())
                OnOrcaArrived(m);

            // Start listening to the discoveries
            _orcaDeviceDiscovery.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<OrcaHandsetDevHost>>()
                        { public void Invoke(Object sender, DiscoveryEventArgs<OrcaHandsetDevHost> e)
                                                        { OnOrcaArrived(e.getItem()); }});

            // Removal is subscribed with the same pattern as arrival, and both handlers stay
            // attached for the life of the discovery object.
            _orcaDeviceDiscovery.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<OrcaHandsetDevHost>>()
                        { public void Invoke(Object sender, DiscoveryEventArgs<OrcaHandsetDevHost> e)
                                                        { OnOrcaRemoved(e.getItem()); }});
            // Set only after both subscriptions succeed.
            _OrcaDiscoveryIntialized = true;
        }
    }

    // This runs on the UI thread
    protected void OnOrcaArrived(final OrcaHandsetDevHost orca)
    {
        // Discovery may call in on any thread; re-posting through FCMExecutor means the body runs
        // only when isSameThread is true.
        if(!FCMExecutor.isSameThread())
        {
            FCMExecutor.post(new Runnable()
            {
                public void run()
                {
                    OnOrcaArrived(orca);
                }
            });
        }
        else
        {
            Logger.Debug("");

            // The reset-state check and the map and list changes happen together under _lock.
            synchronized (_lock)
            {

                // Check whether it's current resetting device
                Ref<String> sno = new Ref<String>();
                // Reset state is matched on the serial number read into this Ref, while the host
                // name is used only as the map key.
                orca.GetSerialNumber(sno);

                // During a low-level reset the returning device is not listed again; it only
                // replaces _resettingDevHost.
                if (_lowLevelResetting && _resettingSerNo != null && _resettingSerNo.equals(sno.item)) // is the arriving device, just reset device
                {
                    // Enable the operation needs to wait for the arrived device
                    _resettingDevHost = orca;
                }
                else
                {
                    // A host name that is already in the map adds nothing, so a repeated arrival
                    // for the same name is a no-op.
                    if (!_availableDevHostsMap.containsKey(orca.getName()))
                    {
                        // Add to available Orcas
                        _appStatus.pushIsBusy();

                        // The busy status pushed just before is popped only after the notification
                        // is posted, so the whole add runs marked busy.
                        final OrcaDevice orcaDevice = new OrcaDevice(orca, _loggerFactory, _notifications);
                        _availableDevHostsMap.put(orca.getName(), orcaDevice);
                        _availableOrcas.add(orcaDevice);

                        // Names are fixed again after each add, so a new device that shares a name
                        // with an existing one gets a distinct display name.
                        SetDisplayNames();

                        // The first device to arrive becomes the selection, because with nothing
                        // selected the command picks index 0.
                        if (_selectedOrca == null)
                        {
                            _selectNextAvailableOrcaCmd.ExecuteNow();
                        }

			String label=orcaDevice.getLabel();
			if (label!=null && label!=null && label.equals("")) {
			}
			// Indexes 0 to 3 are the per-category counts shown in the expanded text, and index 4
			// is the total; a total of 0 posts no notification.
			Integer[] importCount=orcaDevice.getImportCount();
			// index 4 holds the total number of importable items
			if (importCount[4]!=0) {
				final String text=String.format("%d items available for import.",importCount[4]);
				final String title=orcaDevice.getDisplayName();
				// Hashing the serial number gives the same notification id every time the same
				// device arrives.
				final int id=orcaDevice.getSerialNumber().hashCode();
				// Firmware at or above SupportedOrcaFW gets a notification whose action opens the
				// setup; older firmware gets one whose action does nothing and that asks for an
				// update.
				if (Version.greaterThanOrEqual(orcaDevice.getFirmwareVersion(),OrcaDevice.SupportedOrcaFW)) {
					_notifications.createNotification(title,text,new IAction() {
					public void Invoke() {
						// The DependencyOverride injects this device into the OrcaDeviceSetup
						// constructor.
						OrcaDeviceSetup setup=_container.Resolve(OrcaDeviceSetup.class,new DependencyOverride(IOrcaDevice.class,orcaDevice));
						EventDefinition definition=EventIDs.Window.DeviceSetupOpened;
						// OrcaDeviceSetup adds the firmware child first and the import child
						// second, and adds the import child only for supported firmware, which
						// this branch already guarantees; index 1 is selected before the event is
						// raised, so the host opens on the import page.
						CATEventArgsT<OrcaDeviceSetup> args=new CATEventArgsT<OrcaDeviceSetup>(this, definition, setup);
						// open the import child of the setup
						setup.getSetSelectedChild().Execute(setup.getChildren().get(1));
						_deviceSetupEvent.RaiseEvent(args);
					}
				},id,R.drawable.ic_archives,
				String.format("%d inspection reports available for import.\n%d grouped reports available for import.\n%d captured images available for import.\n%d OPM measurements available for import.\n",
				importCount[0],importCount[1],importCount[2],importCount[3]));
				} else {
					_notifications.createNotification(title,String.format("This device must be updated before import is available.",importCount[4]),new IAction() {
					public void  Invoke() {}
				},id,R.drawable.ic_archives,String.format("This device must be updated before the %d items available can be imported.",importCount[4]));
				}
			}
						_appStatus.popIsBusy();
                    }

                    if (_highLevelResetting && _resettingSerNo != null && _resettingSerNo.equals(sno.item))
                    {
                    }
                }
            }
        }
    }

    /**
     * Re-posted to the executor thread, then runs guarded by _lock.
     */
    protected void OnOrcaRemoved(OrcaHandsetDevHost orca)
    {
        // Unlike arrival, this returns after posting, so the body runs once, on the executor
        // thread.
        if(!FCMExecutor.isSameThread())
        {
            FCMExecutor.post(new Runnable()
            {
                public void run()
                {
                    OnOrcaRemoved(orca);
                }
            });
            return;
        }

        Logger.Debug("");

        synchronized (_lock)
        {
            //
            // remove the orca
            //
            Ref<String> sno = new Ref<String>();
            // The serial number is needed for both reset checks that follow.
            orca.GetSerialNumber(sno);

            // If it's resetting, the removal should be completely ignored
            if (_lowLevelResetting && _resettingSerNo.equals(sno.item))
            {
                // A removal during a low-level reset leaves the list and the selection unchanged.
                return;
            }

            //
            // If the Orca being removed is the updating Orca and it's not expected
            //
            if (_updatingFirmware && _updatingFirmwareSerNo != null && _updatingFirmwareSerNo.equals(sno.item))
            {
                // Recorded instead of removed, so the device stays listed while its update is in
                // progress.
                _unexpectedRemoval = true;
                return;
            }

            // When the removed device was selected, the next one is chosen: index 0 of the
            // remaining list, or null if the list is empty. The direct call is used when the
            // command cannot execute, so the selection is still cleared.
            if (_availableDevHostsMap.containsKey(orca.getName()))
            {
                IOrcaDevice device = _availableDevHostsMap.get(orca.getName());
                _availableDevHostsMap.remove(orca.getName());
                _availableOrcas.remove(device);
                if (device == _selectedOrca)
                {
                    if (_selectNextAvailableOrcaCmd.getCanExecute())
                        _selectNextAvailableOrcaCmd.ExecuteNow();
                    else
                        SelectNextAvailableOrcaImpl();
                }
                SetDisplayNames();
            }
        }
    }

    /**
     * One DuplicateNameFixer instance sees the display names in list order; entries that are not
     * an OrcaDevice are skipped and keep their names.
     */
    protected void SetDisplayNames()
    {
            DuplicateNameFixer fixer = new DuplicateNameFixer(2);
            for (int i = 0; i < _availableOrcas.size(); i++)
            {
                OrcaDevice Orca = Utils.as(_availableOrcas.get(i), OrcaDevice.class);
                if (Orca != null)
                {
                    if (i == 0)
                        Orca.setDisplayName(Orca.getDisplayName());
                    Orca.setDisplayName(fixer.Fix(Orca.getDisplayName()));
                }
            }
    }
    /// <summary> 
    /// Currently selected microscope 
    /// </summary> 
    public IOrcaDevice getSelectedDevice() { return _selectedOrca; }

    /// <summary> 
    /// Command to set the selected microscope 
    /// </summary> 
    public ICATCommandT<IOrcaDevice> getSetSelectedDevice() { return _setOrcaCmd; }


    /// <summary> 
    /// List of available microscopes that are available to be selected (observable collection) 
    /// </summary> 
    public ReadOnlyObservableCollection<IOrcaDevice> getAvailableDevices() { return _readOnlyAvailableOrcas; }


    /// <summary> 
    /// Command to show the setup for a given microscope 
    /// </summary> 
    public ICATCommandT<IOrcaDevice> getSetupDevice() { return _setupOrcaCmd; }


    /**
     * Picks the first listed device, or null when none are listed, and goes through SetOrca so the
     * change is announced.
     */
    private void SelectNextAvailableOrcaImpl()
    {
        IOrcaDevice next = null;

        if (_availableOrcas.getCount() > 0)
        {
		next = _availableOrcas.get(0);
        }

        SetOrca(next);
    }

    /**
     * Reference comparison makes re-selecting the current device a no-op with no notification.
     * Otherwise the value is set silently and then NotifyChange raises exactly one change.
     */
    private void SetOrca(IOrcaDevice value)
    {
        if (_selectedOrca != value)
        {
            try
            {
                Logger.Debug("Entering SetOrca...");

                _selectedOrca = value;
                _selectedOrcaProperty.SetValueWithoutNotify(value);
                _selectedOrcaProperty.NotifyChange();
            }
            finally
            {
                Logger.Debug("Exiting SetOrca");
            }
        }
    }

    /**
     * Devices that are not currently listed are ignored, so a wrapper built before a removal does
     * not open a setup.
     */
    protected void SetupOrcaImpl(IOrcaDevice device)
    {
        if (_availableOrcas.contains(device))
        {
            OrcaDeviceSetup setup = _container.Resolve(OrcaDeviceSetup.class, new DependencyOverride( IOrcaDevice.class, device));
            // now raise the event that meshes with our command so the host can navigate 
            EventDefinition definition = EventIDs.Window.DeviceSetupOpened;
            CATEventArgsT<OrcaDeviceSetup> args = new CATEventArgsT<OrcaDeviceSetup>(this, definition, setup);
            _deviceSetupEvent.RaiseEvent(args);
        }
    }

    /**
     * Builds one wrapper per listed device, each sharing the SetupOrca command with its device and
     * its display name at call time. The list is rebuilt on each call, so later list changes are
     * not reflected in a list that was already returned.
     */
    public Iterable<ICATCommand> GetSetupCommands()
    {
        ArrayList<ICATCommand> commands = new ArrayList<ICATCommand>();

        for(IOrcaDevice device : _availableOrcas)
        {
            commands.add(new DeviceSetupCommandWrapper(getSetupDevice(), device, device.getDisplayName()));
        }

        return commands;
    }


    public FirmwareResult UpdateFirmware(final IOrcaDevice device, ActionTDelegate<Double> fractionCompleteCallback)
    {
        _updatingFirmware = true;
        return FirmwareResult.Unknown;
    }
    /// <summary>
    /// Reset the given Orca
    /// </summary>
    public void ResetDevice(IOrcaDevice device)
    {
        // Null is ignored; a non-null device that is not an OrcaDevice makes this cast throw
        // ClassCastException.
        if (device != null)
        {
            OrcaDevice orca = (OrcaDevice)device;
            // Enable high-level reset
            HighLevelResetDevice(orca.getDevHost());
        }
    }

    /// <summary>
    /// Force the removal of the Orca with the given key
    /// </summary>
    /// <param name="connectionPathID"></param>
    private void ForceRemoveDevice(String connectionPathID)
    {
        // Performs the same removal and reselection as OnOrcaRemoved, keyed directly by host name,
        // but without _lock or re-posting to the executor.
        if(_availableDevHostsMap.containsKey(connectionPathID))
        {
        	 IOrcaDevice device = _availableDevHostsMap.get(connectionPathID);
            _availableDevHostsMap.remove(connectionPathID);
            _availableOrcas.remove(device);
            if (device == _selectedOrca)
            {
                if (_selectNextAvailableOrcaCmd.getCanExecute())
                    _selectNextAvailableOrcaCmd.ExecuteNow();
                else
                    SelectNextAvailableOrcaImpl();
            }
            SetDisplayNames();
        }
    }

    /// <summary>
    /// Do the high level reset of the connected Orca.
    /// </summary>
    /// <param name="device">Dev host of the connected Orca</param>
    private void HighLevelResetDevice(final OrcaHandsetDevHost device)
    {
        // Enable high-level reset flag
        _highLevelResetting = true;
        // The serial number is held in _resettingSerNo while Reset runs, and both are cleared
        // afterwards.
        Ref<String> ref = new Ref<String>();
        device.GetSerialNumber(ref);
        _resettingSerNo = ref.item;
        // Reset synchronously while the application is busy
        _appStatus.pushIsBusy();
        // Reset runs synchronously on the calling thread, between the push and the pop of the busy
        // status.
        device.Reset();
        _appStatus.popIsBusy();

        // Reset flag for resetting
        _resettingSerNo = null;
        _highLevelResetting = false;
    }


    /// <summary>
    /// Do the low level reset of the given Orca.
    /// </summary>
    /// <param name="device"></param>
    /// <returns>always true</returns>
    private boolean LowLevelResetDevice(Ref<OrcaHandsetDevHost> device)
    {
        // The flag, host and serial number are set before Reset and cleared after it returns, so
        // only handling done while Reset runs sees them.
        boolean success = true;
        // Enable low-level reset
        _lowLevelResetting = true;
        // Issue reset to the connected Orca
        _resettingDevHost = device.item;
            Ref<String> ref = new Ref<String>();
            device.item.GetSerialNumber(ref);
            _resettingSerNo = ref.item;
            _resettingDevHost.Reset();

            _resettingDevHost = null;
            _resettingSerNo = null;
        // Reset flags
        _lowLevelResetting = false;
        return success;
    }
    
    /**
     * These generic selector accessors delegate to the device-specific getters, so both views
     * return the same objects.
     */
    public IOrcaDevice getSelectedItem()
    {
        return getSelectedDevice();
    }
    
    public ICATCommandT<IOrcaDevice> getSetSelectedItem()
    {
        return getSetSelectedDevice();
    }

 	public ReadOnlyObservableCollection<IOrcaDevice> getAvailableItems()
 	{
        return getAvailableDevices();
    }
    
    public Class<IOrcaDevice> getType() { return IOrcaDevice.class; }
}
