/*
 * Tracks the microscope device hosts found by discovery and exposes one selected microscope to the
 * UI through observable properties and commands. Arrivals are moved onto the FCMExecutor thread,
 * wrapped as SCFMicroscope, stored in a name-keyed map and an observable list, and may start
 * firmware and option updates driven by stored per-device data. Selection always goes through
 * SetMicroscope, which stops video and detaches handlers on the old microscope before wiring and
 * starting the new one. PropertyEvaluators recompute derived properties and command can-execute
 * state when the selection or its nested properties change, and every property change surfaces
 * through the single PropertyChanged event. _lock guards the map and list during arrival and
 * removal.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyChangeNotifier;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.EventDefinition;
import com.daldevex.fit.applications.events.EventOwnershipToken;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.unity.DependencyOverride;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.dotnet.ActionTDelegate;
import com.daldevex.fit.dotnet.DuplicateNameFixer;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IActionTEvent;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.NullableBooleanEqualityComparer;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.FCMExecutor;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.devices.DeviceSetupCommandWrapper;
import com.daldevex.fit.fcmobile.application.devices.IDeviceSetupCommandProvider;
import com.daldevex.fit.fcmobile.application.settings.IMicroscope;
import com.daldevex.fit.fcmobile.application.settings.ISelections;
import com.daldevex.fit.fcmobile.application.settings.IStrataSyncInfo;
import com.daldevex.fit.fcmobile.microscopes.ButtonEventArgs;
import com.daldevex.fit.fcmobile.microscopes.IButtonEventHandler;
import com.daldevex.fit.fcmobile.microscopes.IDolphinDevHostDiscovery;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.microscopes.VideoFrameData;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.DolphinDeviceHost;
import com.daldevex.fit.smartclassfiber.OverlayMode;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.stratasync.CDataParser;
import com.daldevex.fit.stratasync.OptionData;
import com.daldevex.fit.stratasync.OptionDataList;
import com.daldevex.fit.stratasync.StrataSyncDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MicroscopeDeviceManager implements INotifyPropertyChanged, IMicroscopeDeviceManager, IMicroscopePresenter, IDeviceSetupCommandProvider {
    /**
     * Guards _availableDevHostsMap and _availableMicroscopes together, so the map and the list are
     * changed as one step on arrival and removal.
     */
    private Object _lock = new Object();
    protected IUnityContainer _container;

    protected IApplicationStatus _appStatus;
    protected ILoggerFactory _loggerFactory;
    protected ILogger _propertyLogger;
    protected ILogger _commandLogger;

    protected ILogger Logger;

    protected ISelections _selectionSettings;
    protected IMicroscope _microscopeSettings;

    /**
     * Keyed by the device host name; an arrival whose name is already present is ignored, so each
     * name maps to one SCFMicroscope.
     */
    protected Map<String, com.daldevex.fit.fcmobile.microscopes.IMicroscope> _availableDevHostsMap;

    /**
     * Kept in arrival order; selecting the next microscope always takes index 0. Outside callers
     * only get the read-only wrapper below, which views this same list.
     */
    protected ObservableCollection<com.daldevex.fit.fcmobile.microscopes.IMicroscope> _availableMicroscopes;
    protected ReadOnlyObservableCollection<com.daldevex.fit.fcmobile.microscopes.IMicroscope> _readOnlyAvailableMics;

    protected ObservableProperty<Boolean> _supportsAutoFocusProperty;
    protected ObservableProperty<MagnificationType> _magProperty;
    protected ObservableProperty<OverlayMode> _overlayModeProperty;
    protected ObservableProperty<Boolean> _isAutoCenterOnProperty;
    protected ObservableProperty<Boolean> _isLiveVideoProperty;
    protected ObservableProperty<com.daldevex.fit.fcmobile.microscopes.IMicroscope> _selectedMicProperty;

    protected CATActionCommandT<com.daldevex.fit.fcmobile.microscopes.IMicroscope> _setMicroscopeCmd;
    protected CATActionCommand _selectNextAvailableMicCmd;
    protected CATActionCommandT<com.daldevex.fit.fcmobile.microscopes.IMicroscope> _setupMicroscopeCmd;

    protected CATActionCommand _runAutoFocusCmd;

    protected CATActionCommandT<MagnificationType> _setMagnificationCmd;
    protected CATActionCommand _toggleMagnificationCmd;

    protected CATActionCommandT<OverlayMode> _setOverlayModeCmd;
    protected CATActionCommand _toggleOverlayModeCmd;

    protected CATActionCommandT<Boolean> _setIsAutoCenterOnCmd;

    /**
     * The order of the body matters: every property, evaluator and command is built before
     * initMicroscopeDiscovery runs, because already-available devices are handled at once and can
     * execute _selectNextAvailableMicCmd. _observablePropChangeHander and _propChangedEvent are
     * field initializers, so they already exist when this body runs.
     */
    public MicroscopeDeviceManager(IDolphinDevHostDiscovery microscopeDiscovery,
                                   IUnityContainer container,
                                   IApplicationStatus appStatus,
                                   IEventScope eventScope,
                                   ILoggerFactory loggerFactory,
                                   ISelections selectionSettings,
                                   IMicroscope microscopeSettings) {
        _container = container;
        _appStatus = appStatus;
        _loggerFactory = loggerFactory;
        this.Logger = loggerFactory.CreateLogger(this);
        Logger.Debug("Begin creating MicroscopeDeviceManager...");
        ILogger propertyLogger = loggerFactory.CreateLogger("MPCSelector.ObservableProperty");
        ILogger commandLogger = loggerFactory.CreateLogger("MPCSelector.Command");

        this._availableDevHostsMap = new HashMap<String, com.daldevex.fit.fcmobile.microscopes.IMicroscope>();
        this._availableMicroscopes = new ObservableCollection<com.daldevex.fit.fcmobile.microscopes.IMicroscope>();
        this._readOnlyAvailableMics = new ReadOnlyObservableCollection<com.daldevex.fit.fcmobile.microscopes.IMicroscope>(_availableMicroscopes);

        // One trigger for changes of "SelectedMicroscope", shared by several evaluators; it fires
        // when _selectedMicProperty.NotifyChange runs in SetMicroscope.
        final PropertyChangeNotifier selectedMicPropTrigger = new PropertyChangeNotifier(this, "SelectedMicroscope");

        // Supports AutoFocus Property
        _supportsAutoFocusProperty = new ObservableProperty<Boolean>(
                this, "SupportsAutoFocus", Boolean.class, _observablePropChangeHander, propertyLogger);
        // Each derived property follows the same pattern: the evaluator reads the selected
        // microscope, returns null when none is selected, is re-run by its triggers, and is
        // evaluated once right away so the property starts with a value.
        PropertyEvaluator<Boolean> supportsAutoFocusPropEval = new PropertyEvaluator<Boolean>();
        supportsAutoFocusPropEval.setEvaluateFunction(new IFuncT<Boolean>() {
            public Boolean Invoke() {
                return _selectedMicroscope != null ? _selectedMicroscope.getSupportsAutoFocus() : null;
            }
        });
        supportsAutoFocusPropEval.AddPropertyTrigger(selectedMicPropTrigger);
        _supportsAutoFocusProperty.SetPropertyEvaluator(supportsAutoFocusPropEval);
        // With no microscope selected yet this seeds SupportsAutoFocus with null.
        supportsAutoFocusPropEval.Evaluate();

        // Mag Property
        _magProperty = new ObservableProperty<MagnificationType>(
                this, "Magnification", MagnificationType.class, _observablePropChangeHander, propertyLogger);
        PropertyEvaluator<MagnificationType> magPropEval = new PropertyEvaluator<MagnificationType>();
        magPropEval.setEvaluateFunction(new IFuncT<MagnificationType>() {
            public MagnificationType Invoke() {
                return _selectedMicroscope != null ? _selectedMicroscope.getMagnification() : null;
            }
        });
        magPropEval.AddPropertyTrigger(selectedMicPropTrigger);
        // The nested path re-evaluates when Magnification changes inside the selected microscope,
        // not only when the selection itself changes.
        magPropEval.AddPropertyTrigger(this, "SelectedMicroscope.Magnification");
        _magProperty.SetPropertyEvaluator(magPropEval);
        magPropEval.Evaluate();

        // Overlay Property
        _overlayModeProperty = new ObservableProperty<OverlayMode>(
                this, "OverlayMode", OverlayMode.class, _observablePropChangeHander, propertyLogger);
        PropertyEvaluator<OverlayMode> overlayModePropEval = new PropertyEvaluator<OverlayMode>();
        overlayModePropEval.setEvaluateFunction(new IFuncT<OverlayMode>() {
            public OverlayMode Invoke() {
                return _selectedMicroscope != null ? _selectedMicroscope.getOverlayMode() : null;
            }
        });
        overlayModePropEval.AddPropertyTrigger(selectedMicPropTrigger);
        overlayModePropEval.AddPropertyTrigger(this, "SelectedMicroscope.OverlayMode");
        _overlayModeProperty.SetPropertyEvaluator(overlayModePropEval);
        overlayModePropEval.Evaluate();

        // IsAutoCenterOn
        _isAutoCenterOnProperty = new ObservableProperty<Boolean>(
                this, "IsAutoCenterOn", _observablePropChangeHander, new NullableBooleanEqualityComparer(), propertyLogger);
        PropertyEvaluator<Boolean> isAutoPropEval = new PropertyEvaluator<Boolean>();
        isAutoPropEval.setEvaluateFunction(new IFuncT<Boolean>() {
            public Boolean Invoke() {
                return _selectedMicroscope != null ? _selectedMicroscope.getActualIsAutoCenterOn() : null;
            }
        });
        // Re-evaluated when ActualIsAutoCenterOn on the selected microscope changes; the value is
        // read from the microscope's actual state, not from the last value requested.
        isAutoPropEval.AddPropertyTrigger(this, "SelectedMicroscope.ActualIsAutoCenterOn");
        _isAutoCenterOnProperty.SetPropertyEvaluator(isAutoPropEval);
        isAutoPropEval.Evaluate();

        // No evaluator is attached here, so nothing in this class changes this property after
        // construction.
        this._isLiveVideoProperty = new ObservableProperty<Boolean>(
                this, "IsLiveVideo", Boolean.class, _observablePropChangeHander, propertyLogger);

        // Mirrors _selectedMicroscope; SetMicroscope sets it without notifying first and notifies
        // only after the new microscope is wired.
        this._selectedMicProperty = new ObservableProperty<com.daldevex.fit.fcmobile.microscopes.IMicroscope>(
                this, "SelectedMicroscope", com.daldevex.fit.fcmobile.microscopes.IMicroscope.class, _observablePropChangeHander, propertyLogger);

        // Each command wraps a private Impl method and logs through the shared command logger; the
        // typed commands pass their parameter straight to the Impl.
        this._setMicroscopeCmd = new CATActionCommandT<com.daldevex.fit.fcmobile.microscopes.IMicroscope>(
                this, "SetSelectedMicroscope", new IActionT<com.daldevex.fit.fcmobile.microscopes.IMicroscope>() {
            public void Invoke(com.daldevex.fit.fcmobile.microscopes.IMicroscope item) {
                SetMicroscope(item);
            }
        }, commandLogger);
        this._selectNextAvailableMicCmd = new CATActionCommand(
                this, "SelectNextAvailableMicroscope", new IAction() {
            public void Invoke() {
                SelectNextAvailableMicroscopeImpl();
            }
        }, commandLogger);
        this._setupMicroscopeCmd = new CATActionCommandT<com.daldevex.fit.fcmobile.microscopes.IMicroscope>(
                this, "SetupMicroscope", new IActionT<com.daldevex.fit.fcmobile.microscopes.IMicroscope>() {
            public void Invoke(com.daldevex.fit.fcmobile.microscopes.IMicroscope item) {
                SetupMicroscopeImpl(item);
            }
        }, commandLogger);
        // SetSelectedMicroscope can execute only while at least one microscope is listed; the
        // trigger on AvailableMicroscopes.Count recomputes this on every add or remove.
        PropertyEvaluator<Boolean> config = new PropertyEvaluator<Boolean>();
        config.setEvaluateFunction(new IFuncT<Boolean>() {
            public Boolean Invoke() {
                return _availableMicroscopes.getCount() > 0;
            }
        });
        config.AddPropertyTrigger(this, "AvailableMicroscopes.Count");
        _setMicroscopeCmd.ConfigureCanExecuteStrategy(config);

        _runAutoFocusCmd = new CATActionCommand(
                this, "RunAutoFocus", new IAction() {
            public void Invoke() {
                RunAutoFocusImpl();
            }
        }, commandLogger);

        _setMagnificationCmd = new CATActionCommandT<MagnificationType>(
                this, "SetMagnification", new IActionT<MagnificationType>() {
            public void Invoke(MagnificationType item) {
                SetMagnificationImpl(item);
            }
        }, commandLogger);
        _toggleMagnificationCmd = new CATActionCommand(
                this, "ToggleMagnification", new IAction() {
            public void Invoke() {
                ToggleMagnificationImpl();
            }
        }, commandLogger);

        _setOverlayModeCmd = new CATActionCommandT<OverlayMode>(
                this, "SetOverlayMode", new IActionT<OverlayMode>() {
            public void Invoke(OverlayMode item) {
                SetOverlayModeImpl(item);
            }
        }, commandLogger);
        _toggleOverlayModeCmd = new CATActionCommand(
                this, "ToggleOverlayMode", new IAction() {
            public void Invoke() {
                ToggleOverlayModeImpl();
            }
        }, commandLogger);

        _setIsAutoCenterOnCmd = new CATActionCommandT<Boolean>(
                this, "SetIsAutoCenterOn", new IActionT<Boolean>() {
            public void Invoke(Boolean value) {
                SetIsAutoCenterOnImpl(value);
            }
        }, commandLogger);
        // SetIsAutoCenterOn is enabled only while IsAutoCenterOn is non-null, i.e. a microscope is
        // selected and reports an actual auto-center state.
        PropertyEvaluator<Boolean> config2 = new PropertyEvaluator<Boolean>();
        config2.setEvaluateFunction(new IFuncT<Boolean>() {
            public Boolean Invoke() {
                return _isAutoCenterOnProperty.getValue() != null;
            }
        });
        config2.AddPropertyTrigger(this, "IsAutoCenterOn");
        _setIsAutoCenterOnCmd.ConfigureCanExecuteStrategy(config2);

        // One evaluator drives two commands: it is the can-execute strategy of SetMagnification
        // and AddTarget also feeds ToggleMagnification. Evaluated once here, so both start
        // disabled until a microscope is selected.
        PropertyEvaluator<Boolean> config3 = new PropertyEvaluator<Boolean>();
        config3.setEvaluateFunction(new IFuncT<Boolean>() {
            public Boolean Invoke() {
                return _selectedMicroscope != null;
            }
        });
        config3.AddPropertyTrigger(selectedMicPropTrigger);
        _setMagnificationCmd.ConfigureCanExecuteStrategy(config3);
        config3.AddTarget(_toggleMagnificationCmd.getCanExecuteStrategy());
        config3.Evaluate();

        // The button event is obtained with the ownership token defined in the static block.
        _micButtonsEvent = eventScope.getRaisableEvent(MicroscopeButtonEvent, _MicroscopeButtonEventToken);
        _deviceSetupEvent = eventScope.getRaisableEvent(EventIDs.Window.DeviceSetupOpened);

        // Discovery starts last, once every member it can reach through OnMicroscopeArrived
        // exists.
        this._micDeviceDiscovery = microscopeDiscovery;
        initMicroscopeDiscovery();
    }

    protected List<Object> _keepAliveRefs = new ArrayList<Object>();

    public IPropertyChangedEvent PropertyChanged() {
        return _propChangedEvent;
    }

    /**
     * Backs PropertyChanged; every ObservableProperty reaches it through NotifyPropertyChanged.
     */
    private PropertyChangedEvent _propChangedEvent = new PropertyChangedEvent();

    /**
     * Called with the property's own name by _observablePropChangeHander, so each
     * ObservableProperty change becomes one PropertyChanged event from this manager.
     */
    protected void NotifyPropertyChanged(String propertyName) {
        _propChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
    }

    /**
     * Base folder for per-device option data; each device gets a subfolder named by its unique ID.
     */
    private String strataSyncFolder = Folders.Downloads + "/JDSU/FiberChekMOBILE/.strataSync";

    protected IDolphinDevHostDiscovery _micDeviceDiscovery;
    /**
     * Makes initMicroscopeDiscovery run once; a second call does nothing and adds no extra
     * handlers.
     */
    private boolean _microscopeDiscoveryIntialized = false;

    protected void initMicroscopeDiscovery() {
        if (!_microscopeDiscoveryIntialized) {
            Logger.Debug("Initializing microscope discovery...");
            // Devices already present are processed before the handlers are added, so they are
            // handled even though no arrival event will fire for them.
            for (DolphinDeviceHost m : _micDeviceDiscovery.GetAvailableItems())
                OnMicroscopeArrived(m);
            _micDeviceDiscovery.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<DolphinDeviceHost>>() {
                public void Invoke(Object sender, DiscoveryEventArgs<DolphinDeviceHost> e) {
                    OnMicroscopeArrived(e.getItem());
                }
            });
            _micDeviceDiscovery.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<DolphinDeviceHost>>() {
                public void Invoke(Object sender, DiscoveryEventArgs<DolphinDeviceHost> e) {
                    OnMicroscopeRemoved(e.getItem());
                }
            });
            _microscopeDiscoveryIntialized = true;
        }
    }

    /**
     * Re-posts itself to the FCMExecutor thread and returns when called from any other thread, so
     * the body always runs on that thread. Removal has no such step.
     */
    protected void OnMicroscopeArrived(final DolphinDeviceHost mic) {
        if (!FCMExecutor.isSameThread()) {
            FCMExecutor.post(new Runnable() {
                public void run() {
                    OnMicroscopeArrived(mic);
                }
            });
            return;
        }
        Logger.Debug("");
        // Holding _lock, an arrival whose name is already in the map skips all of the work below,
        // including the updates.
        synchronized (_lock) {
            if (!_availableDevHostsMap.containsKey(mic.getName())) {
                // Marks the app busy for the whole arrival, including any firmware or option
                // update; paired with popIsBusy at the end of this block.
                _appStatus.pushIsBusy();
                SCFMicroscope microscope = new SCFMicroscope(mic, _appStatus, _loggerFactory);
                _availableDevHostsMap.put(mic.getName(), microscope);
                _availableMicroscopes.add(microscope);
                // Display names are recomputed over the whole list after each add, because
                // duplicate handling depends on every name present.
                SetDisplayNames();
                // The first microscope to arrive while nothing is selected gets selected: the
                // command picks element 0 of the list.
                if (_selectedMicroscope == null) {
                    _selectNextAvailableMicCmd.ExecuteNow();
                }

                // Microscope firmware update
                Version version = new Version();
                Ref<Version> verRef = new Ref<Version>();
                mic.GetFirmwareVersion(verRef);
                if (verRef.item != null) {
                    version = verRef.item;
                }
                // The model stays an empty string when the device does not report one, which then
                // matches neither model name below.
                String model = new String();
                Ref<String> modelRef = new Ref<String>();
                mic.GetModel(modelRef);
                if (modelRef.item != null) {
                    model = modelRef.item;
                }
                String label;
                Ref<String> labelRef = new Ref<String>();
                mic.GetLabel(labelRef);
                // A null or empty label becomes "NA"; the label is later matched against option
                // serial numbers.
                if (labelRef.item != null && (labelRef.item == null || !labelRef.item.equals(""))) {
                    label = labelRef.item;
                } else {
                    label = "NA";
                }

                // Wraps the microscope to get the unique ID that names this device's option data
                // folder.
                StrataSyncDevice strataSyncDevice = new StrataSyncDevice(microscope);

                // These services are resolved from the container on each arrival and passed to the
                // updaters.
                IStrataSyncInfo strataSyncInfo = _container.Resolve(IStrataSyncInfo.class);
                IEventScope eventScope = _container.Resolve(IEventScope.class);
                IMessageBoxService msgBoxSvc = _container.Resolve(IMessageBoxService.class);
                IToastService toastSvc = _container.Resolve(IToastService.class);
                Version nullVersion = new Version();
                // A firmware update runs only when all hold: the model matches (trimmed,
                // case-insensitive), the stored target version differs from a default-constructed
                // Version, it differs from the device's current version, and it equals
                // microscope.getNewFirmware().
                if (model.trim().equalsIgnoreCase("P5000I")) {
                    Version strataSyncFirmwareVersion = new Version(strataSyncInfo.getDolphinFirmwareVersion());
                    if (!strataSyncFirmwareVersion.equals(nullVersion)) {
                        if (!strataSyncFirmwareVersion.equals(version)) {
                            if (microscope.getNewFirmware().equals(strataSyncFirmwareVersion)) {
                                MicFirmwareUpdater micFirmwareUpdater = new MicFirmwareUpdater(microscope, eventScope, msgBoxSvc, toastSvc, _appStatus, _loggerFactory);
                                boolean updateResult = micFirmwareUpdater.UpdateFirmwareImpl();
                                if (updateResult) {
                                    // After a successful update the latest deploy time is raised
                                    // to this model's deploy time when larger. Both are parsed as
                                    // long: deploy "200" with latest "150" stores "200"; with
                                    // latest "250" nothing changes. A non-numeric value throws
                                    // NumberFormatException.
                                    if (Long.parseLong(strataSyncInfo.getDolphinFirmwareDeployTime()) > Long.parseLong(strataSyncInfo.getLatestFirmwareDeployTime())) {
                                        strataSyncInfo.setLatestFirmwareDeployTime(strataSyncInfo.getDolphinFirmwareDeployTime());
                                    }
                                }
                            }
                        }
                    }
                } else if (model.trim().equalsIgnoreCase("BUFEO")) {
                    // Same check chain as above, using this model's firmware version and deploy
                    // time fields.
                    Version strataSyncFirmwareVersion = new Version(strataSyncInfo.getBufeoFirmwareVersion());
                    if (!strataSyncFirmwareVersion.equals(nullVersion)) {
                        if (!strataSyncFirmwareVersion.equals(version)) {
                            if (microscope.getNewFirmware().equals(strataSyncFirmwareVersion)) {
                                MicFirmwareUpdater micFirmwareUpdater = new MicFirmwareUpdater(microscope, eventScope, msgBoxSvc, toastSvc, _appStatus, _loggerFactory);
                                boolean updateResult = micFirmwareUpdater.UpdateFirmwareImpl();
                                if (updateResult) {
                                    if (Long.parseLong(strataSyncInfo.getBufeoFirmwareDeployTime()) > Long.parseLong(strataSyncInfo.getLatestFirmwareDeployTime())) {
                                        strataSyncInfo.setLatestFirmwareDeployTime(strataSyncInfo.getBufeoFirmwareDeployTime());
                                    }
                                }
                            }
                        }
                    }
                }

                String strataSyncUniqueDeviceID = strataSyncDevice.getUniqueID();
                // For unique ID "X" this gives strataSyncFolder + "/X/OptionData.json"; only the
                // parent folder is handed to OptionDataList.
                String optionDataPath = strataSyncFolder + "/" + strataSyncUniqueDeviceID + "/OptionData.json";
                File optionDataFile = new File(optionDataPath);
                OptionDataList optionDataList = new OptionDataList(optionDataFile.getParent());
                optionDataList.readFromFile();
                Iterator<OptionData> optionDataIter = optionDataList.getIterator();

                // Each stored option entry is parsed from its CData; entries whose parse returns
                // null are skipped.
                while (optionDataIter.hasNext()) {
                    OptionData optionData = optionDataIter.next();
                    IPropertyMap propertyMap = CDataParser.parse(optionData.getCData());
                    if (propertyMap != null) {
                        String serialNo;
                        // A missing serial number becomes "", which only matches when compared
                        // case-insensitively against an equal label.
                        if (propertyMap.canGetString("serialNo") == true) {
                            serialNo = propertyMap.getString("serialNo");
                        } else {
                            serialNo = "";
                        }

                        // The entry's own name wins; when empty the parsed "name" is used, else
                        // "".
                        String name = optionData.getName();
                        if (name.isEmpty()) {
                            if (propertyMap.canGetString("name") == true) {
                                name = propertyMap.getString("name");
                            } else {
                                name = "";
                            }
                        }
                        // Only entries not yet deployed and whose serial equals the device label
                        // (ignoring case) are applied; a successful update marks the entry
                        // deployed so later arrivals skip it.
                        if (optionData.getDeployed() == false) {
                            if (serialNo.equalsIgnoreCase(label)) {
                                MicOptionUpdater micOptionUpdater = new MicOptionUpdater(microscope, optionData.getSecurityKey(), name, eventScope, msgBoxSvc, toastSvc, _appStatus, _loggerFactory);
                                boolean updateResult = micOptionUpdater.updateOptionImpl();
                                if (updateResult == true) {
                                    optionData.setDeployed(true);
                                }
                            }
                        }
                    }
                }
                // Written back after the loop so the deployed flags persist; this happens even
                // when no entry changed.
                optionDataList.writeToFile();

                _appStatus.popIsBusy();
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike arrival. The device leaves the map and list before the
     * selection moves. The direct Impl call is the fallback when the command cannot execute, so
     * the selection is always reassessed.
     */
    protected void OnMicroscopeRemoved(DolphinDeviceHost mic) {
        Logger.Debug("");
        synchronized (_lock) {
            if (_availableDevHostsMap.containsKey(mic.getName())) {
                // The device is looked up before it is removed so it can be taken out of the list
                // and compared with the selection.
                com.daldevex.fit.fcmobile.microscopes.IMicroscope device = _availableDevHostsMap.get(mic.getName());
                _availableDevHostsMap.remove(mic.getName());
                _availableMicroscopes.remove(device);
                SetDisplayNames();

                // Reference comparison: the selection moves only when the removed device was the
                // selected one, to the new element 0 or to null when the list is now empty.
                if (device == _selectedMicroscope) {
                    if (_selectNextAvailableMicCmd.getCanExecute())
                        _selectNextAvailableMicCmd.ExecuteNow();
                    else
                        SelectNextAvailableMicroscopeImpl();
                }
            }
        }
    }

    /**
     * Recomputes every display name from scratch with a fresh fixer, feeding short names to it in
     * list order, so the result depends on arrival order. Entries that are not SCFMicroscope are
     * skipped.
     */
    protected void SetDisplayNames() {
        DuplicateNameFixer fixer = new DuplicateNameFixer(2);
        for (int i = 0; i < _availableMicroscopes.size(); i++) {
            SCFMicroscope mic = Utils.as(_availableMicroscopes.get(i), SCFMicroscope.class);
            if (mic != null) {
                if (i == 0)
                    mic.setDisplayName(mic.getShortName());
                mic.setDisplayName(fixer.Fix(mic.getShortName()));
            }
        }
    }

    public com.daldevex.fit.fcmobile.microscopes.IMicroscope getSelectedMicroscope() {
        return _selectedMicroscope;
    }

    public ICATCommandT<com.daldevex.fit.fcmobile.microscopes.IMicroscope> getSetSelectedMicroscope() {
        return _setMicroscopeCmd;
    }

    public ReadOnlyObservableCollection<com.daldevex.fit.fcmobile.microscopes.IMicroscope> getAvailableMicroscopes() {
        return _readOnlyAvailableMics;
    }

    public ICATCommandT<com.daldevex.fit.fcmobile.microscopes.IMicroscope> getSetupMicroscope() {
        return _setupMicroscopeCmd;
    }

    public ICATCommand getSelectNextAvailableMicroscope() {
        return _selectNextAvailableMicCmd;
    }

    /**
     * Picks element 0, or null when the list is empty; passing null deselects and stops video on
     * the old microscope.
     */
    private void SelectNextAvailableMicroscopeImpl() {
        com.daldevex.fit.fcmobile.microscopes.IMicroscope next = null;
        if (_availableMicroscopes.getCount() > 0)
            next = _availableMicroscopes.get(0);
        SetMicroscope(next);
    }

    /**
     * Does nothing when value is the current selection (reference check). Otherwise the old
     * microscope stops video and loses all three handlers, the new one gains the frame handler
     * before StartVideo so its first frames reach subscribers, and only then are property
     * listeners notified. The finally block pops busy even if a step throws.
     */
    private void SetMicroscope(com.daldevex.fit.fcmobile.microscopes.IMicroscope value) {
        if (_selectedMicroscope != value) {
            try {
                Logger.Debug("Entering SetMicroscope...");
                _appStatus.pushIsBusy();
                if (_selectedMicroscope != null) {
                    StopVideo();
                    _selectedMicroscope.NewVideoFrame().RemoveHandler(_newVideoFrameEventHandler);
                    _selectedMicroscope.PropertyChanged().RemoveHandler(_propertyChangedHandler);
                    _selectedMicroscope.ButtonPressed().RemoveHandler(_buttonEventHandler);
                }
                _selectedMicroscope = value;

                // Setting without notify and calling NotifyChange later means evaluators triggered
                // by the selection see a fully wired microscope.
                _selectedMicProperty.SetValueWithoutNotify(value);
                if (_selectedMicroscope != null) {
                    _selectedMicroscope.NewVideoFrame().AddHandler(_newVideoFrameEventHandler);
                    StartVideo();
                    _selectedMicroscope.PropertyChanged().AddHandler(_propertyChangedHandler);
                    _selectedMicroscope.ButtonPressed().AddHandler(_buttonEventHandler);
                }
                _selectedMicProperty.NotifyChange();
                OnSetSelectedMicroscopeComplete();
            } finally {
                _appStatus.popIsBusy();
                Logger.Debug("Exiting SetMicroscope");
            }
        }
    }

    /**
     * Source of truth for the selection; getters, evaluators and Impl methods all read this field.
     */
    protected com.daldevex.fit.fcmobile.microscopes.IMicroscope _selectedMicroscope;

    /**
     * Both video helpers do nothing when no microscope is selected.
     */
    protected void StartVideo() {
        if (_selectedMicroscope != null)
            _selectedMicroscope.StartVideo();
    }

    protected void StopVideo() {
        if (_selectedMicroscope != null)
            _selectedMicroscope.StopVideo();
    }

    /**
     * Empty hook for subclasses; runs after the change notification, still inside the busy scope.
     */
    protected void OnSetSelectedMicroscopeComplete() {
    }

    public boolean getIsLiveVideo() {
        // Returns the property value unboxed to boolean.
        return _isLiveVideoProperty.getValue();
    }

    /**
     * Subscribers here stay attached across selection changes, because SetMicroscope moves only
     * the manager's own forwarding handler between microscopes.
     */
    private ActionTDelegate<VideoFrameData> _newVideoFrameHandlers = new ActionTDelegate<VideoFrameData>();

    public IActionTEvent<VideoFrameData> NewVideoFrame() {
        return _newVideoFrameHandlers;
    }

    /**
     * Read directly from the microscope, not from _supportsAutoFocusProperty, so it gives false
     * with no selection where the property holds null.
     */
    public Boolean getSupportsAutoFocus() {
        Boolean supportsAutoFocus = false;
        if (_selectedMicroscope != null) {
            supportsAutoFocus = _selectedMicroscope.getSupportsAutoFocus();
        }
        return supportsAutoFocus;
    }

    public ICATCommand getRunAutoFocus() {
        return _runAutoFocusCmd;
    }

    /**
     * Like the other Impl methods, this does nothing when no microscope is selected.
     */
    private void RunAutoFocusImpl() {
        if (_selectedMicroscope != null) {
            _selectedMicroscope.runAutoFocus();
        }
    }

    /**
     * Comes from the evaluated property, so it is null with no selection.
     */
    public MagnificationType getMagnification() {
        return _magProperty.getValue();
    }

    public ICATCommandT<MagnificationType> getSetMagnification() {
        return _setMagnificationCmd;
    }

    public ICATCommand getToggleMagnification() {
        return _toggleMagnificationCmd;
    }

    private void SetMagnificationImpl(MagnificationType mag) {
        if (_selectedMicroscope != null) {
            _selectedMicroscope.setMagnification(mag);
        }
    }

    /**
     * High becomes Low; any other value, including null, becomes High.
     */
    private void ToggleMagnificationImpl() {
        if (_selectedMicroscope != null) {
            if (_selectedMicroscope.getMagnification() == MagnificationType.High)
                _selectedMicroscope.setMagnification(MagnificationType.Low);
            else
                _selectedMicroscope.setMagnification(MagnificationType.High);
        }
    }

    public OverlayMode getOverlayMode() {
        return _overlayModeProperty.getValue();
    }

    public ICATCommandT<OverlayMode> getSetOverlayMode() {
        return _setOverlayModeCmd;
    }

    public ICATCommand getToggleOverlayMode() {
        return _toggleOverlayModeCmd;
    }

    private void SetOverlayModeImpl(OverlayMode overlayMode) {
        if (_selectedMicroscope != null) {
            _selectedMicroscope.setOverlayMode(overlayMode);
        }
    }

    /**
     * None becomes RingsAndTable; any other mode becomes None.
     */
    private void ToggleOverlayModeImpl() {
        if (_selectedMicroscope != null) {
            if (_selectedMicroscope.getOverlayMode() == OverlayMode.None)
                _selectedMicroscope.setOverlayMode(OverlayMode.RingsAndTable);
            else
                _selectedMicroscope.setOverlayMode(OverlayMode.None);
        }
    }

    /**
     * Null while no microscope is selected or the microscope reports no state; the
     * SetIsAutoCenterOn command is disabled in that case.
     */
    public Boolean getIsAutoCenterOn() {
        return _isAutoCenterOnProperty.getValue();
    }

    public ICATCommandT<Boolean> getSetIsAutoCenterOn() {
        return _setIsAutoCenterOnCmd;
    }

    /**
     * The Boolean passed by the command is unboxed into this boolean parameter.
     */
    private void SetIsAutoCenterOnImpl(boolean value) {
        if (_selectedMicroscope != null) {
            _selectedMicroscope.setIsAutoCenterOn(value);
        }
    }

    // Forwards frames of the selected microscope to this manager's subscribers
    private IActionT<VideoFrameData> _newVideoFrameEventHandler = new IActionT<VideoFrameData>() {
        public void Invoke(VideoFrameData item) {
            MicroscopeDeviceManager.this._newVideoFrameHandlers.Invoke(item);
        }
    };

    /**
     * Attached only to the selected microscope; passes its property changes on to the overridable
     * OnMicroscopePropertyChanged.
     */
    private IPropertyChangedEventHandler _propertyChangedHandler = new IPropertyChangedEventHandler() {
        public void Invoke(Object sender, PropertyChangedEventArgs e) {
            Logger.Debug("MicroscopeDeviceManager._propertyChanghedHandler: propertyName = " + e.getPropertyName());
            selectedMicroscope_PropertyChanged(sender, e);
        }
    };

    /**
     * Attached only to the selected microscope, so presses on other listed microscopes are not
     * forwarded.
     */
    private IButtonEventHandler _buttonEventHandler = new IButtonEventHandler() {
        public void Invoke(Object sender, ButtonEventArgs e) {
            selectedMicroscope_ButtonPressed(sender, e);
        }
    };

    /**
     * Shared by every ObservableProperty created here; each calls it with its own property name.
     */
    protected IActionT<String> _observablePropChangeHander = new IActionT<String>() {
        public void Invoke(String item) {
            NotifyPropertyChanged(item);
        }
    };

    ////////////////////////////////////////////////////////////
    // IDeviceSetupCommandProvider Members
    public Iterable<ICATCommand> GetSetupCommands() {
        // Built on each call from the current list: one wrapper per microscope, all sharing the
        // SetupMicroscope command with the device as parameter and its display name as label.
        ArrayList<ICATCommand> commands = new ArrayList<ICATCommand>();
        for (com.daldevex.fit.fcmobile.microscopes.IMicroscope device : _availableMicroscopes) {
            commands.add(new DeviceSetupCommandWrapper(getSetupMicroscope(), device, device.getDisplayName()));
        }
        return commands;
    }
    ////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////
    // DeviceSetup
    protected boolean _isDeviceSetupOpen;
    /**
     * Raised for button presses of the selected microscope; obtained in the constructor with the
     * ownership token.
     */
    protected IRaisableEvent _micButtonsEvent;
    protected IRaisableEvent _deviceSetupEvent;

    public static final EventDefinition MicroscopeButtonEvent;
    protected static final EventOwnershipToken _MicroscopeButtonEventToken;

    static {
        // Runs once when the class loads; define returns the event definition and fills the Ref
        // with its ownership token.
        Ref<EventOwnershipToken> tokRef = new Ref<EventOwnershipToken>();
        MicroscopeButtonEvent = EventDefinition.define("MicroscopeButtonEvent", tokRef);
        _MicroscopeButtonEventToken = tokRef.item;
    }

    /**
     * Only a microscope still in the list gets a setup: MicDeviceSetup is resolved with its
     * IMicroscope dependency replaced by mic, announced through the device setup event, and then
     * the open flag is set.
     */
    protected void SetupMicroscopeImpl(com.daldevex.fit.fcmobile.microscopes.IMicroscope mic) {
        if (_availableMicroscopes.contains(mic)) {
            MicDeviceSetup setup = _container.Resolve(
                    MicDeviceSetup.class,
                    new DependencyOverride(com.daldevex.fit.fcmobile.microscopes.IMicroscope.class, mic));
            CATEventArgsT<MicDeviceSetup> args = new CATEventArgsT<MicDeviceSetup>(this, _deviceSetupEvent.getID(), setup);
            _deviceSetupEvent.RaiseEvent(args);
            _isDeviceSetupOpen = true;
        }
    }

    /**
     * Reduces the event to its property name for the subclass hook.
     */
    protected void selectedMicroscope_PropertyChanged(Object sender, PropertyChangedEventArgs e) {
        String propertyName = e.getPropertyName();
        OnMicroscopePropertyChanged(propertyName);
    }

    /**
     * Empty hook for subclasses, called for every property change of the selected microscope.
     */
    protected void OnMicroscopePropertyChanged(String propertyName) {
    }

    //////////////////////////////////////////////////////////////////
    // Button press event

    private void selectedMicroscope_ButtonPressed(Object sender, ButtonEventArgs e) {
        // Wraps the original button args with the window button event ID and raises them through
        // the owned event.
        CATEventArgsT<ButtonEventArgs> args = new CATEventArgsT<ButtonEventArgs>(this, EventIDs.Window.MicroscopeButtonEvent, e);
        _micButtonsEvent.RaiseEvent(args);
    }

    /**
     * Null when no microscope is selected.
     */
    public VideoFrameData getLastVideoFrameData() {
        return _selectedMicroscope != null ? _selectedMicroscope.getLastVideoFrameData() : null;
    }

    /**
     * These members satisfy the generic selector interface by delegating to the
     * microscope-specific members above.
     */
    public com.daldevex.fit.fcmobile.microscopes.IMicroscope getSelectedItem() {
        return getSelectedMicroscope();
    }

    public ICATCommandT<com.daldevex.fit.fcmobile.microscopes.IMicroscope> getSetSelectedItem() {
        return getSetSelectedMicroscope();
    }

    public ReadOnlyObservableCollection<com.daldevex.fit.fcmobile.microscopes.IMicroscope> getAvailableItems() {
        return getAvailableMicroscopes();
    }

    /**
     * Reports IMicroscope as the element type of the selectable items.
     */
    public Class<com.daldevex.fit.fcmobile.microscopes.IMicroscope> getType() {
        return com.daldevex.fit.fcmobile.microscopes.IMicroscope.class;
    }

}
