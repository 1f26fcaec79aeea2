/*
 * Keeps track of the OPM devices reported by a host discovery service, wrapping each host in a
 * device object and keeping a map, an observable list, a base-name map and a discovery helper in
 * step under one lock. Devices arrive from the scan in the constructor and from discovery events.
 * They leave on discovery removal, or when a device raises IsUnresponsive and later rejoins when
 * that clears. One device is selected at a time: selecting it stops readings on the previous one,
 * initializes the new one if needed and starts its readings. The active flag starts or stops
 * readings and auto logging, and button events log a reading or set a reference.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.events.SubscriptionHandle;
import com.daldevex.fit.applications.unity.DependencyOverride;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.DiscoveryHelper;
import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.dotnet.DuplicateNameFixer;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.INotificationService;
import com.daldevex.fit.fcmobile.application.KeepAliveRefs;
import com.daldevex.fit.applications.setup.ISetupGroup;
import com.daldevex.fit.fcmobile.application.devices.DeviceSetupCommandWrapper;
import com.daldevex.fit.fcmobile.application.devices.IDeviceSetupCommandProvider;
import com.daldevex.fit.fcmobile.application.workflow.IWorkflowManager;
import com.daldevex.fit.hacks.interop.fcm.IInterOp;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.usbpowermeter.DeviceType;
import com.daldevex.fit.usbpowermeter.IOPMDevHostDiscovery;
import com.daldevex.fit.usbpowermeter.OPMDeviceHost;
import com.daldevex.fit.usbpowermeter.PowerChekDeviceHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class handles the discovery and management of the OPM devices that connect to the app
 * 
 */
public class OPMDeviceManager implements IOPMDeviceManager, IDeviceSetupCommandProvider {
    /**
     * Static and filled in by the first instance's constructor only, so every later instance
     * shares these three loggers.
     */
    private static ILogger Logger;
    private static ILogger PropertyLogger;
    private static ILogger CommandLogger;

    /**
     * Raised by NotifyPropertyChanged for each ObservableProperty of this class, and returned by
     * PropertyChanged().
     */
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    /**
     * Held by OnDeviceArrived, OnDeviceRemoved and the re-add path of the IsUnresponsive handler
     * while they change the device map, the list, the base-name map and the discovery helper;
     * _AddDevice expects its caller to hold it.
     */
    private Object _lock = new Object();
    /**
     * Recorded when the manager is deactivated, so that reactivation restarts auto logging only if
     * it was running at that moment.
     */
    private boolean _autoLoggingWasRunning = false;

    private INotificationService _notifications;
    private IUnityContainer _container;

    private IEventScope _eventScope;
    private ObservableCollection<IOPMDevice> _availableOPMs;
    private ReadOnlyObservableCollection<IOPMDevice> _readOnlyAvailableOPMs;
    /**
     * Keyed by device name; used to reject a second arrival of the same host and to find the
     * device again on removal.
     */
    private HashMap<Object, IOPMDevice> _availableOPMMap;
    private DiscoveryHelper<IOPMDevice> _discoveryHelper;
    /**
     * Device name to the display name the device had when added, so FixDuplicateNames works from
     * the first names rather than from names it has already altered.
     */
    private HashMap<Object, String> _deviceBaseNameMap;

    private ObservableProperty<IOPMDevice> _selectedOPMProperty;
    private ObservableProperty<Boolean> _isActiveProp;
    private CATActionCommandT<IOPMDevice> _setSelectedOPMCommand;

    private IOPMDevHostDiscovery _deviceDiscovery;
    private ObservableProperty<IReadingsLogger> _readingsLogger;

    private CATActionCommandT<IOPMDevice> _setupDevice;
    private IRaisableEvent _deviceSetupEvent;

    private IMessageBoxService _msgBoxSvc;
    private IInterOp _interOp;

    public OPMDeviceManager(
            IOPMDevHostDiscovery deviceDiscovery,
            IUnityContainer container,
            INotificationService notifications,
            IEventScope eventScope,
            IMessageBoxService msgBoxSvc,
            ILoggerFactory loggerFactory,
            IInterOp interOp) {

        _notifications = notifications;
        // One callback shared by every ObservableProperty here, so their changes are raised
        // through this manager's PropertyChanged event.
        IActionT<String> _notifyPropertyChanged = new IActionT<String>() {
            @Override
            public void Invoke(String item) {
                OPMDeviceManager.this.NotifyPropertyChanged(item);
            }
        };

        if (Logger == null) {
            Logger = loggerFactory.CreateLogger(this);
            PropertyLogger = loggerFactory.CreateLogger("OPMDeviceManager.Property");
            CommandLogger = loggerFactory.CreateLogger("OPMDeviceManager.Command");
        }

        _container = container;
        _eventScope = eventScope;
        _availableOPMs = new ObservableCollection<IOPMDevice>();
        _readOnlyAvailableOPMs = new ReadOnlyObservableCollection<IOPMDevice>(_availableOPMs);
        _availableOPMMap = new HashMap<Object, IOPMDevice>();
        _discoveryHelper = new DiscoveryHelper<IOPMDevice>();
        _deviceBaseNameMap = new HashMap<Object, String>();

        // The name strings passed here are the property names listeners receive in
        // PropertyChangedEventArgs.
        _selectedOPMProperty = new ObservableProperty<IOPMDevice>(this, "SelectedOPM", IOPMDevice.class, _notifyPropertyChanged, PropertyLogger);
        _isActiveProp = new ObservableProperty<Boolean>(this, "IsActive", Boolean.class, _notifyPropertyChanged, PropertyLogger);

        _setSelectedOPMCommand = new CATActionCommandT<IOPMDevice>(this, "SetSelectedOPM", new IActionT<IOPMDevice>() {
            @Override
            public void Invoke(IOPMDevice item) {
                OPMDeviceManager.this.SetSelectedOPMImpl(item);
            }
        }, CommandLogger);

        // SetSelectedOPM can execute only while at least one device is available; the trigger
        // re-evaluates this when the AvailableOPMs.Count property path changes.
        PropertyEvaluator<Boolean> config = new PropertyEvaluator<Boolean>();
        config.setEvaluateFunction(new IFuncT<Boolean>() {
            public Boolean Invoke() {
                return _availableOPMs.getCount() > 0;
            }
        });
        config.AddPropertyTrigger(this, "AvailableOPMs.Count");

        _setSelectedOPMCommand.ConfigureCanExecuteStrategy(config);

        _deviceDiscovery = deviceDiscovery;

        // Hosts already present are added before the event handlers are attached; a host reported
        // both here and by an ItemArrived event is added only once because OnDeviceArrived checks
        // the map by name.
        for (OPMDeviceHost opmDevHost : _deviceDiscovery.GetAvailableItems()) {
            OnDeviceArrived(opmDevHost);
        }

        // Arrival and removal both go to one handler, which branches on the event type.
        _deviceDiscovery.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<OPMDeviceHost>>() {
            @Override
            public void Invoke(Object sender, DiscoveryEventArgs<OPMDeviceHost> e) {
                OPMDeviceManager.this.discovery_DeviceArriveRemove(sender, e);
            }
        });

        _deviceDiscovery.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<OPMDeviceHost>>() {
            @Override
            public void Invoke(Object sender, DiscoveryEventArgs<OPMDeviceHost> e) {
                OPMDeviceManager.this.discovery_DeviceArriveRemove(sender, e);
            }
        });

        _readingsLogger = new ObservableProperty<IReadingsLogger>(this, "ReadingsLogger", IReadingsLogger.class, _notifyPropertyChanged, PropertyLogger);

        // The subscription tokens are stored in KeepAliveRefs against this manager.
        SubscriptionHandle token = eventScope.getEvent(EventIDs.Application.OPMButtonPressed).AddHandler(new IAction() {
            public void Invoke() {
                OPMDeviceManager.this.OnDeviceButtonPressed();
            }
        });
        KeepAliveRefs.Add(this, token);

        token = eventScope.getEvent(EventIDs.Application.OPMButtonHeld).AddHandler(new IAction() {
            public void Invoke() {
                OPMDeviceManager.this.OnDeviceButtonHeld();
            }
        });
        KeepAliveRefs.Add(this, token);

        _setupDevice = new CATActionCommandT<IOPMDevice>(this, "SetupDevice", new IActionT<IOPMDevice>() {
            @Override
            public void Invoke(IOPMDevice item) {
                OPMDeviceManager.this.SetupDeviceImpl(item);
            }
        }, CommandLogger);

        // Raised to open the device setup screen, both by SetupDeviceImpl and by the
        // stored-readings notification action.
        _deviceSetupEvent = eventScope.getRaisableEvent(EventIDs.Window.DeviceSetupOpened);

        _msgBoxSvc = msgBoxSvc;

        _interOp = interOp;
        // Interop becoming active forces the manager active; interop becoming inactive changes
        // nothing here, and setIsActive refuses deactivation while interop is active.
        _interOp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs e) {
                if (e.getPropertyName().equals("InterOpActive")) {
                    if (_interOp.getInterOpActive())
                        setIsActive(true);
                }
            }
        });
    }

    /**
     * Raise the property changed event
     * 
     * @param propertyName
     *            name of the property that changed
     */
    private void NotifyPropertyChanged(String propertyName) {
        _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
    }

    /**
     * Any event type other than ItemArrived is handled as a removal.
     */
    private void discovery_DeviceArriveRemove(Object sender, DiscoveryEventArgs<OPMDeviceHost> e) {
        if (e.getEventType() == DiscoveryEventType.ItemArrived)
            OnDeviceArrived(e.getItem());
        else
            OnDeviceRemoved(e.getItem());
    }

    /**
     * Raise the event when a device has arrived
     * 
     * @param opmDevHost
     *            info used to create the OPM device
     */
    private void OnDeviceArrived(OPMDeviceHost opmDevHost) {
        Logger.Debug("");
        synchronized (_lock) {
            // The host name is the key; a repeated arrival for a name already in the map only logs
            // a warning.
            if (!_availableOPMMap.containsKey(opmDevHost.getName())) {
                Ref<DeviceType> dt = new Ref<DeviceType>();
                // The device type is read into the Ref through its out-parameter; any result other
                // than PowerChek takes the plain OPMDevice branch.
                opmDevHost.GetDeviceType(1000, dt);
                final OPMDevice opm;
                if (dt.item == DeviceType.PowerChek) {
                    // PowerChekDevice is built by the container with this host injected as its
                    // PowerChekDeviceHost; the other branch builds OPMDevice directly with its
                    // services resolved from the container.
                    opm = _container.Resolve(PowerChekDevice.class, new DependencyOverride(PowerChekDeviceHost.class, opmDevHost));
                } else {
                    opm = new OPMDevice(opmDevHost, _container.Resolve(ILoggerFactory.class),
                            _container.Resolve(IEventScope.class), _container.Resolve(IApplicationStatus.class),
                            _container.Resolve(INotificationService.class));
                }

                // get some basic info to determine if the device has
                // stored readings that need to be retrieved
                opm.InitDeviceInfo();

                // Stored readings are counted only for device types listed in
                // OPMImportSetup.OPMSupportsImport; other types never raise this notification.
                if (OPMImportSetup.OPMSupportsImport.contains(opm.getDeviceType())) {
                    int numReadings = opm.getStoredReadings().size();
                    // For example, 3 stored readings give the text "3 OPM measurements available
                    // for import."; zero readings give no notification.
                    if (numReadings > 0) {
                        // notify that stored readings can be retrieved
                        _notifications.createNotification(opm.getDisplayName(),
                                String.format("%d OPM measurements available for import.", numReadings),
                            new IAction() {
                                // Runs when the notification is acted on: it builds a new
                                // OPMDeviceSetup for this device, selects its import child, then
                                // opens the setup screen.
                                @Override
                                public void Invoke() {
                                    // get the OPMDeviceSetup that contains the OPMImportSetup,
                                    // select that child and raise the show event
                                    OPMDeviceSetup setup = _container.Resolve(OPMDeviceSetup.class,
                                        new DependencyOverride(IOPMDevice.class, opm));

                                    CATEventArgsT<OPMDeviceSetup> args = new CATEventArgsT<OPMDeviceSetup>(
                                            this, EventIDs.Window.DeviceSetupOpened, setup);
                                    // The import page's index depends on the device type's children.
                                    // Selected at once: the settings screen reads the selection
                                    // when it starts, which may be before a queued command runs.
                                    for (ISetupGroup child : setup.getChildren())
                                        if (child instanceof OPMImportSetup)
                                            setup.getSetSelectedChild().ExecuteNow(child);
                                    _deviceSetupEvent.RaiseEvent(args);

                                }
                            },
                            // use the serial number to get a unique number
                            opm.getSerialNumberString().hashCode(),
                            // use the archives icon
                            R.drawable.ic_archives);
                    }
                }

                // The IsUnresponsive flag removes the device from all collections when set and
                // adds it back when cleared; the re-add takes the lock itself because _AddDevice
                // does not.
                opm.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
                    public void Invoke(Object sender, PropertyChangedEventArgs e) {
                        if (e.getPropertyName().equals("IsUnresponsive")) {
                            IOPMDevice device = (IOPMDevice) sender;
                            if (device.getIsUnresponsive())
                                OPMDeviceManager.this.OnDeviceRemoved(device);
                            else {
                                synchronized (_lock) {
                                    _AddDevice(device);
                                }
                            }
                        }
                    }
                });

                // Added only after the handler is attached; an unresponsive device is skipped by
                // _AddDevice but stays subscribed, so clearing IsUnresponsive later adds it.
                _AddDevice(opm);
            } else {
                Logger.Warn("The available OPMs map already contains the given OPM Device Host.");
            }
        }

    }

    /**
     * Caller must hold _lock. An unresponsive device is ignored. If nothing is selected yet, the
     * new device is selected through the command while active, whose Execute may defer the
     * selection, or directly while inactive.
     */
    private void _AddDevice(IOPMDevice opm) {
        if (!opm.getIsUnresponsive()) {
            _availableOPMMap.put(opm.getName(), opm);
            _availableOPMs.add(opm);

            _deviceBaseNameMap.put(opm.getName(), opm.getDisplayName());
            // Display names of all devices are recomputed after every add, so adding one device
            // can change the names of others.
            FixDuplicateNames();

            // The discovery helper is what feeds this manager's own ItemArrived and
            // GetAvailableItems, so it is updated after the list and names.
            _discoveryHelper.AddItem(opm);

            if (_selectedOPMProperty.getValue() == null) {
                if (_isActiveProp.getValue())
                    getSetSelectedOPM().Execute(opm);
                else
                    SetSelectedOPMImpl(opm);
            }
        }
    }

    /**
     * A new fixer is fed every device's base name in list order on each call and its result
     * becomes the display name, so suffixes follow the list order. The cast requires every listed
     * device to be an OPMDevice.
     */
    private void FixDuplicateNames() {
        DuplicateNameFixer fixer = new DuplicateNameFixer(2);

        for (IOPMDevice device : _availableOPMs.OfType(IOPMDevice.class)) {
            String baseName = device.getDisplayName();
            // Falls back to the current display name when the device has no base-name entry.
            if (_deviceBaseNameMap.containsKey(device.getName()))
                baseName = _deviceBaseNameMap.get(device.getName());
            ((OPMDevice) device).setDisplayName(fixer.Fix(baseName));
        }
    }

    /**
     *
     * Raise the event when a device has been removed
     * 
     * @param opmDevHost
     *            info used to delete the OPM device
     *
     */
    private void OnDeviceRemoved(IDiscoverable opmDevHost) {
        Logger.Debug("");
        synchronized (_lock) {
            if (_availableOPMMap.containsKey(opmDevHost.getName())) {
                IOPMDevice device = _availableOPMMap.get(opmDevHost.getName());
                boolean selectedRemoved = false;

                // The selection is cleared before the device leaves the collections: ExecuteNow
                // when the command can run, so it takes effect at once, or SetSelectedOPMImpl
                // directly otherwise; either way readings on the removed device are stopped.
                if (device == getSelectedOPM()) {
                    if (getSetSelectedOPM().getCanExecute())
                        getSetSelectedOPM().ExecuteNow(null);
                    else
                        SetSelectedOPMImpl(null);
                    selectedRemoved = true;
                }

                _availableOPMMap.remove(opmDevHost.getName());
                _availableOPMs.remove(device);

                _deviceBaseNameMap.remove(opmDevHost.getName());
                // Removing a device recomputes the others' names from their base names, so a
                // suffix a device got for sharing a name can change now that the other is gone.
                FixDuplicateNames();

                _discoveryHelper.RemoveItem(device);

                // Only a removed selected device moves the selection to the first remaining one;
                // for example with A, B, C listed and A selected, removing A selects B.
                if (selectedRemoved && _availableOPMs.size() > 0) {
                    if (getSetSelectedOPM().getCanExecute())
                        getSetSelectedOPM().Execute(_availableOPMs.First());
                    else
                        SetSelectedOPMImpl(_availableOPMs.First());
                }
            } else {
                Logger.Warn("The available OPMs map does not contains the given OPM Device Host.");
            }
        }
    }

    /**
     * Stop readings on the currently selected OPM and set the device as selected if
     * the device is in the map (or clear the selection if it is null)
     * 
     * @param opm
     *            the device to configure as selected
     */
    private void SetSelectedOPMImpl(IOPMDevice opm) {
        // A request for the device already selected does nothing. Otherwise the old device's
        // readings are stopped first; a non-null device is selected only when its name is in the
        // map.
        if (opm != getSelectedOPM()) {
            if (_selectedOPMProperty.getValue() != null) {
                _selectedOPMProperty.getValue().getStopReadings().Execute();
            }

            if (opm != null && _availableOPMMap.containsKey(opm.getName())) {
                _selectedOPMProperty.setValue(opm);

                // Initialize runs only for a device not yet initialized; StartReadings runs on
                // every selection.
                if (!opm.getIsInitialized()) {
                    opm.getInitialize().Execute();
                }

                opm.getStartReadings().Execute();
            } else if (opm == null) {
                _selectedOPMProperty.setValue(null);
            }
        }
    }

    /**
     * Gets the Selected OPMDevice.
     *
     *             get the selected OPM device
     */
    public IOPMDevice getSelectedOPM() {
        return _selectedOPMProperty.getValue();
    }

    /**
     * Gets the command to set the Selected OPMDevice.
     *
     */
    public ICATCommandT<IOPMDevice> getSetSelectedOPM() {
        return _setSelectedOPMCommand;
    }

    /**
     * Gets the AvailableOPMs.
     *
     *             get the OPM devices that are discovered and in the map
     */
    public ReadOnlyObservableCollection<IOPMDevice> getAvailableOPMs() {
        return _readOnlyAvailableOPMs;
    }

    /**
     * Gets the ReadingsLogger.
     *
     *             get the ReadingsLogger for the OPMDeviceManager
     */
    public IReadingsLogger getReadingsLogger() {
        return _readingsLogger.getValue();
    }

    /**
     * Sets the ReadingsLogger.
     */
    public void setReadingsLogger(IReadingsLogger value) {
        _readingsLogger.setValue(value);
    }

    /**
     * Gets the command to open the setup of an OPMDevice.
     *
     */
    public ICATCommandT<IOPMDevice> getSetupDevice() {
        return _setupDevice;
    }

    /**
     * These item-named members hand back the same values as the OPM-named ones.
     */
    public IOPMDevice getSelectedItem() {
        return getSelectedOPM();
    }

    public ICATCommandT<IOPMDevice> getSetSelectedItem() {
        return getSetSelectedOPM();
    }

    public ReadOnlyObservableCollection<IOPMDevice> getAvailableItems() {
        return getAvailableOPMs();
    }

    /**
     * This manager tracks no saved file and always returns null.
     */
    public File getLastSavedFile() {
        return null;
    }

    /**
     * Occurs when the device button has been pushed and released
     * Log the current reading
     */
    private void OnDeviceButtonPressed() {
        // A button press logs the current reading only when a readings logger has been set;
        // otherwise it is ignored.
        if (getReadingsLogger() != null)
            getReadingsLogger().getLogCurrentReading().Execute();
    }

    /**
     * Occurs when the device button has been held
     * Turn on Ref mode for the selected device
     */
    private void OnDeviceButtonHeld() {
        // A held button sets the reference on the selected device; with nothing selected it is
        // ignored.
        if (getSelectedOPM() != null) {
            getSelectedOPM().getSetReference().Execute();
        }
    }

    private void SetupDeviceImpl(IOPMDevice device) {
        // A device whose name is not in the map is ignored; each accepted call resolves a new
        // OPMDeviceSetup with the device injected.
        if (_availableOPMMap.containsKey(device.getName())) {
            OPMDeviceSetup setup = _container.Resolve(OPMDeviceSetup.class, new DependencyOverride(IOPMDevice.class, device));
            CATEventArgsT<OPMDeviceSetup> args = new CATEventArgsT<OPMDeviceSetup>(this, EventIDs.Window.DeviceSetupOpened, setup);
            _deviceSetupEvent.RaiseEvent(args);
        }
    }

    /**
     * Builds one setup command per available device, skipping ORCA devices, labelled with the
     * display name as FixDuplicateNames left it.
     */
    public ArrayList<ICATCommand> GetSetupCommands() {
        ArrayList<ICATCommand> commands = new ArrayList<ICATCommand>();
        for (IOPMDevice device : getAvailableOPMs()) {
            if (device.getDeviceType() != DeviceType.ORCA)
                commands.add(new DeviceSetupCommandWrapper(getSetupDevice(), device, device.getDisplayName()));
        }

        return commands;
    }

    /**
     * These events carry IOPMDevice items raised by the discovery helper, not the discovery hosts.
     */
    public IEventHandlerTEvent<DiscoveryEventArgs<IOPMDevice>> ItemArrived() {
        return _discoveryHelper.ItemArrived();
    }

    public IEventHandlerTEvent<DiscoveryEventArgs<IOPMDevice>> ItemRemoved() {
        return _discoveryHelper.ItemRemoved();
    }

    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChangedEvent;
    }

    /**
     * Comes from the discovery helper, while getAvailableItems returns the observable list; both
     * are updated together in _AddDevice and OnDeviceRemoved.
     */
    public Iterable<IOPMDevice> GetAvailableItems() {
        return _discoveryHelper.GetAvailableItems();
    }

    @Override
    public void setIsActive(boolean isActive) {

        // Activation is always accepted; deactivation is ignored while interop is active.
        // OnIsActiveChanged runs only when the value actually changes, so repeating the current
        // value does nothing.
        if (isActive || !_interOp.getInterOpActive()) {
            if (_isActiveProp.getValue() != isActive) {
                _isActiveProp.setValue(isActive);
                OnIsActiveChanged(isActive);
            }
        }

    }

    @Override
    public boolean getIsActive() {
        return _isActiveProp.getValue();
    }

    @Override
    public boolean getIsSelected() {
        // Always true for this manager.
        return true;
    }

    @Override
    public IWorkflowManager getWorkflowManager() {
        // No workflow manager is provided; always null.
        return null;
    }

    /**
     * Activation restarts readings on the selected device and restarts auto logging only if it was
     * running at the last deactivation. Deactivation stops readings and records whether auto
     * logging was running before stopping it, so that order must be kept.
     */
    private void OnIsActiveChanged(boolean newValue) {
        if (newValue) {
            if (_selectedOPMProperty.getValue() != null)
                _selectedOPMProperty.getValue().getStartReadings().Execute();

            if (_readingsLogger.getValue() != null && _autoLoggingWasRunning)
                _readingsLogger.getValue().getStartAutoLogging().Execute();
        } else {
            if (_selectedOPMProperty.getValue() != null)
                _selectedOPMProperty.getValue().getStopReadings().Execute();

            if (_readingsLogger.getValue() != null) {
                _autoLoggingWasRunning = _readingsLogger.getValue().getIsAutoLoggingRunning();
                _readingsLogger.getValue().getStopAutoLogging().Execute();
            }
        }
    }

    /**
     * Returns the item type this manager provides.
     */
    public Class<IOPMDevice> getType() {
        return IOPMDevice.class;
    }
}
