/*
 * Runs a microscope inspection cycle: show live video, capture a still image, save it to an
 * archive folder and go back to live video. State lives in observable properties whose setters all
 * pass through NotifyPropertyChanged, which raises PropertyChanged and then, once construction has
 * finished, calls the matching OnIs...Changed hook. The Capture, GoLive and SaveImage commands
 * each get a can-execute value from a property evaluator, which is recomputed when the selector's
 * or this object's properties change, and each also has a master strategy tied to IsActive chained
 * in. Microscope-button and fiber-inserted events from the event scope are routed into these
 * commands, and capturing, going live and saving raise window events in turn. Several protected
 * hooks have empty bodies here and can be overridden.
 */
package com.daldevex.fit.fcmobile.application.workflow;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.CanExecuteStrategy;
import com.daldevex.fit.applications.commands.ChainingFunctions;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.commands.IChainingFunction;
import com.daldevex.fit.applications.events.CATEventArgs;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.ICATEvent;
import com.daldevex.fit.applications.events.ICATEventHandler;
import com.daldevex.fit.applications.events.ICATEventHandlerT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.events.SubscriptionHandle;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.FCMExecutor;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionWorkflowManager;
import com.daldevex.fit.fcmobile.application.inspection.IMicroscopePresenter;
import com.daldevex.fit.fcmobile.application.settings.IMicroscope;
import com.daldevex.fit.fcmobile.application.settings.IP5000i;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.application.setup.IFilenameProvider;
import com.daldevex.fit.fcmobile.application.setup.ProfilesSetupClosedEventArgs;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.microscopes.ButtonEventArgs;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.googleanalytics.Breadknife;
import com.daldevex.fit.hacks.interop.fcm.IInterOp;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.stratasync.StrataSyncDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CaptureWorkflow implements ICaptureWorkflow
{
    /**
     * Static and shared by all instances: the first constructor call that finds Logger null
     * creates all three, so the three are always set together.
     */
    private static ILogger Logger, PropertyLogger, CommandLogger;
    private IInspectionWorkflowManager _workflowManager;

    /**
     * Returns the event that NotifyPropertyChanged raises for every observable property change of
     * this workflow.
     */
    public PropertyChangedEvent PropertyChanged()
    {
        return _propertyChanged;
    }

    private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
    protected IUnityContainer _container;
    protected IMPCSelector _mpcSelector;
    protected IApplicationStatus _appStatus;
    protected IMessageBoxService _msgBoxService;
    protected IToastService _toastService;
    protected IUserInfo _userInfo;
    protected IMicroscopePresenter _microscopePresenter;
    /**
     * Holds strong references to evaluators and subscription handles that no field keeps after the
     * constructor, so they stay reachable as long as this workflow is.
     */
    protected List<Object> _keepAliveRefs;
    protected ObservableProperty<Boolean> _isSaved;
    protected ObservableProperty<Boolean> _isLive;
    protected ObservableProperty<FCProImage> _lastCapturedImage;
    protected ObservableProperty<Boolean> _isActive;
    protected ObservableProperty<Boolean> _isInHomeState;
    protected ObservableProperty<Boolean> _isSelected;
    /**
     * The can-execute state of each command comes from a property evaluator set in the
     * constructor, plus the chained master strategy.
     */
    protected CATActionCommand _captureCmd, _goLiveCmd;
    protected CATActionCommandT<String> _saveCmd;
    /**
     * The first three share one base value (IsLive && IsActive && IsSelected) and combine it
     * through MyChainingFunction; the master strategy follows IsActive and combines with AND.
     */
    protected CanExecuteStrategy _autoFocusCanExeStgy, _setMagCanExecStgy, _setAutoCenterCanExecStgy, _masterCanExecStgy;
    /**
     * Resolved from the event scope once in the constructor by their window event IDs.
     */
    protected IRaisableEvent _imageCapturedEvent, _goLiveEvent, _imageSavedEvent, _fileOpenedEvent;
    /**
     * Invoked by OnIsInHomeStateChanged when IsInHomeState becomes true.
     */
    private EventHandlerDelegate _enteredHomeStateEventHandler;
    protected IReporting _reportingSettings;
    protected IMicroscope _microscopeSettings;
    /**
     * Stays false until the end of the constructor, so NotifyPropertyChanged skips the
     * OnIs...Changed hooks while later fields such as the events and settings may still be unset.
     */
    protected boolean _initialized;
    private IInterOp _interOp;

    /**
     * Order matters: properties are created before the evaluators that read them, commands before
     * the master strategy is added to them, and _initialized is set only after the initial
     * microscope check.
     */
    public CaptureWorkflow(IUnityContainer container, final IMPCSelector mpcSelector, IApplicationStatus appStatus, IMessageBoxService msgBoxSvc, IToastService toastSvc, IUserInfo userInfo, IInterOp interOp)
    {
        this._container = container;

        if (Logger == null)
        {
            Logger = _container.Resolve(ILoggerFactory.class).CreateLogger("CaptureWorkflow");
            PropertyLogger = _container.Resolve(ILoggerFactory.class).CreateLogger("CaptureWorkflow.ObservableProperty");
            CommandLogger = _container.Resolve(ILoggerFactory.class).CreateLogger("CaptureWorkflow.Command");
        }

        Logger.Debug("Begin constructing CaptureWorkflow...");

        this._mpcSelector = mpcSelector;
        // The anonymous handler passes itself as sender; mpcSelector_PropertyChanged reads only
        // the property name, so this is harmless.
        this._mpcSelector.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
        {
            public void Invoke(Object sender, PropertyChangedEventArgs e)
            {
                mpcSelector_PropertyChanged(this, e);
            }
        });

        _appStatus = appStatus;
        _msgBoxService = msgBoxSvc;
        _toastService = toastSvc;
        _userInfo = userInfo;
        _microscopePresenter = _container.Resolve(IMicroscopePresenter.class);

        _keepAliveRefs = new ArrayList<Object>();
        final Class boolClass = Boolean.class;
        // One callback shared by every observable property, so each change goes through
        // NotifyPropertyChanged and its hook dispatch.
        IActionT<String> _notifyPropertyChanged = new IActionT<String>()
        {
            @Override
            public void Invoke(String item)
            {
                NotifyPropertyChanged(item);
            }
        };
        // Starting values: not saved, live, inactive, in home state, not selected. Any
        // notification raised here does not reach the hooks because _initialized is still false.
        _isSaved = new ObservableProperty<Boolean>(this, "IsSaved", boolClass, _notifyPropertyChanged, PropertyLogger, false);
        _isLive = new ObservableProperty<Boolean>(this, "IsLive", Boolean.class, _notifyPropertyChanged, PropertyLogger, true);
        _lastCapturedImage = new ObservableProperty<FCProImage>(this, "LastCapturedImage", FCProImage.class, _notifyPropertyChanged, PropertyLogger);
        _isActive = new ObservableProperty<Boolean>(this, "IsActive", Boolean.class, _notifyPropertyChanged, PropertyLogger, false);
        _isInHomeState = new ObservableProperty<Boolean>(this, "IsInHomeState", Boolean.class, _notifyPropertyChanged, PropertyLogger, true);
        _isSelected = new ObservableProperty<Boolean>(this, "IsSelected", Boolean.class, _notifyPropertyChanged, PropertyLogger, false);

        _captureCmd = new CATActionCommand(this, "Capture", new IAction()
        {
            @Override
            public void Invoke()
            {
                CaptureImpl();
            }
        }, CommandLogger);

        // Capture is allowed only with a selected, responsive microscope while live; for example,
        // live with an unresponsive microscope gives false. It is re-evaluated when
        // SelectedMicroscope or IsLive changes.
        PropertyEvaluator<Boolean> captureEvaluator = new PropertyEvaluator<Boolean>();
        captureEvaluator.setEvaluateFunction(new IFuncT<Boolean>()
        {
            @Override
            public Boolean Invoke()
            {
                return _mpcSelector.getSelectedMicroscope() != null
                        && !_mpcSelector.getSelectedMicroscope().getIsUnresponsive()
                        && getIsLive();
            }
        });
        captureEvaluator.AddPropertyTrigger(_mpcSelector, "SelectedMicroscope");
        captureEvaluator.AddPropertyTrigger(this, "IsLive");
        _captureCmd.ConfigureCanExecuteStrategy(captureEvaluator);

        _goLiveCmd = new CATActionCommand(this, "GoLive", new IAction()
        {
            @Override
            public void Invoke()
            {
                GoLiveImpl();
            }
        }, CommandLogger);

        // With no microscope this is false; otherwise it is true when not live, or when IsLive is
        // set but the microscope reports no live video. For example, IsLive true and IsLiveVideo
        // false gives true, so stalled video can be restarted.
        PropertyEvaluator<Boolean> goLiveEvaluator = new PropertyEvaluator<Boolean>();
        goLiveEvaluator.setEvaluateFunction(new IFuncT<Boolean>()
        {
            @Override
            public Boolean Invoke()
            {
                return _mpcSelector.getSelectedMicroscope() == null ? false :
                        !getIsLive() || !_mpcSelector.getSelectedMicroscope().getIsLiveVideo();
            }
        });
        goLiveEvaluator.AddPropertyTrigger(_mpcSelector, "SelectedMicroscope");
        // The dotted path also re-evaluates when the selected microscope's own IsLiveVideo
        // changes.
        goLiveEvaluator.AddPropertyTrigger(_mpcSelector, "SelectedMicroscope.IsLiveVideo");
        goLiveEvaluator.AddPropertyTrigger(this, "IsLive");
        _goLiveCmd.ConfigureCanExecuteStrategy(goLiveEvaluator);

        _saveCmd = new CATActionCommandT<String>(this, "SaveImage", new IActionT<String>()
        {
            @Override
            public void Invoke(String value)
            {
                SaveImpl(value);
            }
        }, CommandLogger);

        // Save is allowed with a selected, responsive microscope when the current image has not
        // been saved yet. The trigger watches the _isSaved property's own Value rather than this
        // object's IsSaved.
        PropertyEvaluator<Boolean> saveEvaluator = new PropertyEvaluator<Boolean>();
        saveEvaluator.setEvaluateFunction(new IFuncT<Boolean>()
        {
            @Override
            public Boolean Invoke()
            {
                return _mpcSelector.getSelectedMicroscope() != null
                        && !_mpcSelector.getSelectedMicroscope().getIsUnresponsive()
                        && !getIsSaved();
            }
        });
        saveEvaluator.AddPropertyTrigger(_mpcSelector, "SelectedMicroscope");
        saveEvaluator.AddPropertyTrigger(_isSaved, "Value");
        _saveCmd.ConfigureCanExecuteStrategy(saveEvaluator);

        IChainingFunction myChainingFunction = new IChainingFunction()
        {
            @Override
            public Boolean Invoke(Boolean b1, Boolean b2)
            {
                return MyChainingFunction(b1, b2);
            }
        };
        // Three strategies share one chaining function, so a single evaluator can feed all of
        // them.
        _autoFocusCanExeStgy = new CanExecuteStrategy(myChainingFunction);
        _setMagCanExecStgy = new CanExecuteStrategy(myChainingFunction);
        _setAutoCenterCanExecStgy = new CanExecuteStrategy(myChainingFunction);

        // Computes IsLive && IsActive && IsSelected and writes it into BaseValue on all three
        // feature strategies whenever one of those flags changes.
        PropertyEvaluator<Boolean> strategyEvaluator = new PropertyEvaluator<Boolean>();
        strategyEvaluator.setEvaluateFunction(new IFuncT<Boolean>()
        {
            @Override
            public Boolean Invoke()
            {
                return getIsLive() && getIsActive() && getIsSelected();
            }
        });
        strategyEvaluator.AddPropertyTrigger(this, "IsLive");
        strategyEvaluator.AddPropertyTrigger(this, "IsActive");
        strategyEvaluator.AddPropertyTrigger(this, "IsSelected");
        strategyEvaluator.setPropertyName("BaseValue");
        strategyEvaluator.setTarget(_autoFocusCanExeStgy);
        strategyEvaluator.AddTarget(_setMagCanExecStgy);
        strategyEvaluator.AddTarget(_setAutoCenterCanExecStgy);
        _keepAliveRefs.add(strategyEvaluator);

        // Its BaseValue follows IsActive through masterEvaluator below.
        _masterCanExecStgy = new CanExecuteStrategy(ChainingFunctions.AND);
        PropertyEvaluator<Boolean> masterEvaluator = new PropertyEvaluator<Boolean>();
        masterEvaluator.setEvaluateFunction(new IFuncT<Boolean>()
        {
            @Override
            public Boolean Invoke()
            {
                return getIsActive();
            }
        });
        masterEvaluator.AddPropertyTrigger(this, "IsActive");
        masterEvaluator.setPropertyName("BaseValue");
        masterEvaluator.setTarget(_masterCanExecStgy);
        _keepAliveRefs.add(masterEvaluator);

        // Chains the master strategy into each command's own can-execute strategy, so the IsActive
        // value takes part in the enabled state of all three commands.
        _captureCmd.getCanExecuteStrategy().Add(_masterCanExecStgy);
        _goLiveCmd.getCanExecuteStrategy().Add(_masterCanExecStgy);
        _saveCmd.getCanExecuteStrategy().Add(_masterCanExecStgy);

        IEventScope eventScope = container.Resolve(IEventScope.class);
        _imageCapturedEvent = eventScope.getRaisableEvent(EventIDs.Window.ImageCaptured);
        _goLiveEvent = eventScope.getRaisableEvent(EventIDs.Window.GoLive);
        _imageSavedEvent = eventScope.getRaisableEvent(EventIDs.Window.ImageSaved);
        _fileOpenedEvent = eventScope.getRaisableEvent(EventIDs.Window.FileOpened);

        // Each subscription handle goes into _keepAliveRefs so the handler stays registered with a
        // live reference.
        SubscriptionHandle subscription = eventScope.getEvent(EventIDs.Window.MicroscopeButtonEvent).
                AddHandler(new ICATEventHandlerT<ButtonEventArgs>()
                {
                    @Override
                    public void Invoke(CATEventArgsT<ButtonEventArgs> e)
                    {
                        OnMicroscopeButtonPressed(e);
                    }
                }, ButtonEventArgs.class);
        _keepAliveRefs.add(subscription);

        subscription = eventScope.getEvent(EventIDs.Window.FiberInserted).AddHandler(new ICATEventHandler()
        {
            @Override
            public void Invoke(CATEventArgs e)
            {
                OnFiberInserted(e);
            }
        });
        _keepAliveRefs.add(subscription);

        subscription = eventScope.getEvent(EventIDs.Window.SoftwareSetupClosed).AddHandler(new ICATEventHandlerT<ProfilesSetupClosedEventArgs>()
        {
            @Override
            public void Invoke(CATEventArgsT<ProfilesSetupClosedEventArgs> args)
            {
                OnSoftwareSetupClosed(args);
            }
        }, ProfilesSetupClosedEventArgs.class, -2, null);
        _keepAliveRefs.add(subscription);

        // An empty delegate that EnteredHomeState exposes for subscribers.
        _enteredHomeStateEventHandler = new EventHandlerDelegate();

        _reportingSettings = _container.Resolve(IReporting.class);
        _microscopeSettings = _container.Resolve(IMicroscope.class);

        // A microscope already selected at construction raises no selector change event, so its
        // setup is run here directly.
        if (_mpcSelector.getSelectedMicroscope() != null)
            OnSelectedMicChanged();

        _initialized = true;

        _interOp = interOp;

        // When interop becomes active, the workflow is forced active; setIsActive then refuses to
        // turn it off while interop stays active.
        _interOp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
        {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs e)
            {
                if (e.getPropertyName().equals("InterOpActive") && _interOp.getInterOpActive())
                    setIsActive(true);
            }
        });

        Logger.Debug("End constructing CaptureWorkflow");
    }

    /**
     * Listeners receive PropertyChanged before the internal hook runs, so they see the new value
     * before any follow-up changes made by the hook.
     */
    protected void NotifyPropertyChanged(String propertyName)
    {
        if (_propertyChanged != null)
        {
            _propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
        }

        if (this._initialized && propertyName != null)
        {
            if (propertyName.equals("IsLive"))
                OnIsLiveChanged();
            else if (propertyName.equals("IsActive"))
                OnIsActiveChanged();
            else if (propertyName.equals("IsInHomeState"))
                OnIsInHomeStateChanged();
            else if (propertyName.equals("IsSelected"))
                OnIsSelectedChanged();
        }
    }

    /**
     * When not selected, the base value is ignored and the previous value passes through: prev
     * true and base false gives true if IsSelected is false, and false if it is true.
     */
    protected boolean MyChainingFunction(boolean prevVal, boolean baseVal)
    {
        return getIsSelected() ? prevVal && baseVal : prevVal;
    }

    /**
     * Going live raises the GoLive window event with null args; leaving live stops the selected
     * microscope's video.
     */
    protected void OnIsLiveChanged()
    {
        if (_isLive.getValue())
            _goLiveEvent.RaiseEvent(this, null);
        else if (_mpcSelector.getSelectedMicroscope() != null)
            _mpcSelector.getSelectedMicroscope().StopVideo();
    }

    /**
     * Re-posts itself onto the FCMExecutor thread when called from another thread, so the video
     * and selection calls below always run there.
     */
    protected void OnIsActiveChanged()
    {
        if (!FCMExecutor.isSameThread())
        {
            FCMExecutor.post(new Runnable()
            {
                @Override
                public void run()
                {
                    OnIsActiveChanged();
                }
            });
        }
        else
        {
            // Video is toggled only while live; a captured still keeps its frozen view whatever
            // the active state.
            if (getIsLive() && _mpcSelector.getSelectedMicroscope() != null)
            {
                if (getIsActive())
                    _mpcSelector.getSelectedMicroscope().StartVideo();
                else
                    _mpcSelector.getSelectedMicroscope().StopVideo();
            }

            // Selection changes deferred while inactive are applied on activation and then
            // cleared, so they do not replay on the next activation.
            if (getIsActive())
            {
                if (_pendingProfileSelectionChange != null)
                {
                    _mpcSelector.getSetSelectedProfile().Execute(_pendingProfileSelectionChange);
                    _pendingProfileSelectionChange = null;
                }

                if (_pendingCalibrationSelectionChange != null)
                {
                    _mpcSelector.getSetSelectedCalibration().Execute(_pendingCalibrationSelectionChange);
                    _pendingCalibrationSelectionChange = null;
                }
            }
        }
    }

    /**
     * Handles the event only when active with an autofocus-capable microscope; otherwise it is
     * left unhandled for other subscribers. ExecuteNow is used to go live if the view is not live.
     */
    protected void OnFiberInserted(CATEventArgs args)
    {
        if (getIsActive() && _mpcSelector.getSelectedMicroscope() != null && _mpcSelector.getSelectedMicroscope().getSupportsAutoFocus())
        {
            args.setHandled(true);

            if (!getIsLive())
                getGoLive().ExecuteNow();
        }
    }

    /**
     * Button mapping: while live, capture (alone or together with focus) runs Capture, and focus
     * alone does nothing. While not live, capture alone saves with a null name, which makes
     * SaveImpl generate a file name; focus alone or both buttons go live. An inactive workflow
     * leaves the event unhandled.
     */
    protected void OnMicroscopeButtonPressed(CATEventArgsT<ButtonEventArgs> args)
    {
        if (getIsActive())
        {
            args.setHandled(true);
            boolean captureBtn = args.getPayload().getCaptureButtonPressed();
            boolean focusBtn = args.getPayload().getFocusButtonPressed();

            if (getIsLive())
            {
                if (captureBtn && !focusBtn)
                    getCapture().Execute();
                else if (captureBtn && focusBtn)
                    getCapture().Execute();
            }
            else
            {
                if (captureBtn && !focusBtn)
                    getSaveImage().Execute(null);
                else if (focusBtn && !captureBtn)
                    getGoLive().Execute();
                else if (captureBtn && focusBtn)
                    getGoLive().Execute();
            }
        }
    }

    /**
     * StartVideo comes before Capture so a frame is available. Setting IsLive to false then
     * triggers OnIsLiveChanged, which stops the video after the capture.
     */
    protected void CaptureImpl()
    {
        if (_mpcSelector.getSelectedMicroscope() != null && getIsLive())
        {
            // Only FBPi microscopes mark the application busy during capture; the flag keeps push
            // and pop balanced.
            boolean microscopeIsFBPi = false;
            if (_mpcSelector.getSelectedMicroscope().getMicroscopeType() == MicroscopeType.FBPi)
            {
                _appStatus.pushIsBusy();
                microscopeIsFBPi = true;
            }

            try
            {
                _mpcSelector.getSelectedMicroscope().StartVideo();
                FCProImage image = _mpcSelector.getSelectedMicroscope().Capture();

                setIsLive(false);
                setLastCapturedImage(image);
                _imageCapturedEvent.RaiseEvent(new CATEventArgsT<FCProImage>(this, EventIDs.Window.ImageCaptured, image));
                setIsInHomeState(false);
            }
            finally
            {
                if (microscopeIsFBPi)
                    _appStatus.popIsBusy();
            }
        }
    }

    /**
     * The flags are reset even with no microscope selected. The breadcrumb gets getIsSaved before
     * it is reset, meaning whether the previous image was saved, and is skipped for ITestWorkflow
     * instances.
     */
    protected void GoLiveImpl()
    {
        if (_mpcSelector.getSelectedMicroscope() != null)
        {
            _mpcSelector.getSelectedMicroscope().StartVideo();
            if (!(this instanceof ITestWorkflow))
                Breadknife.makeImageBreadcrumb(_mpcSelector.getSelectedMicroscope(), this, _reportingSettings,
                    _container.Resolve(IP5000i.class), getIsSaved());
        }
        _lastSavedFile = null;
        setIsLive(true);
        setIsInHomeState(true);
        setIsSaved(false);
    }

    /**
     * Set only after a successful save in SaveImpl and cleared by GoLiveImpl, so it refers to the
     * image currently shown.
     */
    protected File _lastSavedFile;

    protected boolean getIsSaved()
    {
        return _isSaved.getValue();
    }

    private void setIsSaved(boolean value)
    {
        _isSaved.setValue(value);
    }

    /**
     * The whole save runs inside one busy push/pop pair. A live view is captured first, the device
     * info file is refreshed, and then the image is written; on success the event, the saved flag,
     * the last file and a toast are updated.
     */
    protected void SaveImpl(String fileName)
    {
        _appStatus.pushIsBusy();
        try
        {

        IUserInfo userInfo = _container.Resolve(IUserInfo.class);

        // A null or empty name is replaced by one from the IFilenameProvider.
        if (fileName == null || (fileName != null && fileName.equals("")))
        {
            IFilenameProvider namer = _container.Resolve(IFilenameProvider.class);
            fileName = namer.getFileName();
        }

        // Saving from live captures first; CaptureImpl sets IsLive to false and stores the image
        // that GetImageToSave returns below.
        if (getIsLive())
            CaptureImpl();

        FCProImage imageToSave = GetImageToSave();

        if (imageToSave != null)
        {
            try
            {
                Ref<File> file = new Ref<File>();
                String checksum = Utils.getImageChecksum(imageToSave);
                // Any exception from here on, including a failed cast, is caught below and logged,
                // so the save ends without a toast.
                SCFMicroscope scfMicroscope = (SCFMicroscope) getMPCSelector().getSelectedMicroscope();
                String devicePart = scfMicroscope.getUniqueID();
                // Images for every device go into the same Archives folder under Downloads.
                String deviceRootPath = Folders.Downloads + "/JDSU/FiberChekMOBILE/Archives/";
                File deviceRootDir = new File(deviceRootPath);

                // create folder if it doesn't exist
                if (!deviceRootDir.exists())
                {
                    // check for success
                    if (!deviceRootDir.mkdirs())
                    {
                        // check for success
                        if (!deviceRootDir.isDirectory())
                        {
                            throw new IOException(String.format("Could not create folder %s", deviceRootPath));
                        }
                    }
                }

                StrataSyncDevice device = new StrataSyncDevice(scfMicroscope);
                String deviceInfoPath = Folders.Downloads + "/JDSU/FiberChekMOBILE/.strataSync/" + devicePart + "/DeviceInfo.json";
                File deviceInfoFile = new File(deviceInfoPath);

                // An existing DeviceInfo.json is read first so stored fields are kept; otherwise
                // the per-device folder is created before the write below.
                if (deviceInfoFile.exists())
                {
                    device.readFromFile(deviceInfoPath);
                }
                else
                {
                    // if the device folder doesn't exist, we must create it
                    deviceInfoFile.getParentFile().mkdirs();
                }

                // update the device info to latest information

                device.fillInUserInfo(_userInfo);
                // The import and base paths both point at the archive root where the image is
                // written.
                device.setImportDirPath(deviceRootPath);
                device.setBaseDirPath(deviceRootPath);
                device.writeToFile(); // persist this to disk

                // The saved file comes back through the Ref out parameter; _curDeviceInfo is the
                // map built when the microscope was selected.
                boolean ret = Utils.SaveImage(imageToSave, deviceRootPath, fileName, _reportingSettings,
                        userInfo, _mpcSelector.getSelectedProfile(), _curDeviceInfo, checksum, file);

                if (ret)
                {
                    // The user info is persisted only when it supports ISaveable.
                    if (userInfo instanceof ISaveable)
                        ((ISaveable) userInfo).Save();
                    _imageSavedEvent.RaiseEvent(new CATEventArgsT<String>(this, EventIDs.Window.ImageSaved, fileName));
                    // Setting IsSaved to true re-evaluates the save command to disabled until the
                    // next go-live resets it.
                    setIsSaved(ret);
                    _lastSavedFile = file.item;
                    _toastService.show(RStringResolver.getLocalized("Image saved:") + " " + file.item.getAbsolutePath());
                }
                else
                {
                    // Failure is reported by toast, using the path from the out parameter.
                    _toastService.show(RStringResolver.getLocalized("Error saving image:") + " " + file.item.getAbsolutePath());
                }
            }
            catch (Exception e)
            {
                // Logged with an empty message; the outer finally still pops the busy state.
                Logger.Warn("", e);
            }
        }

        }
        finally
        {
            _appStatus.popIsBusy();
        }
    }

    /**
     * Rebuilt on each microscope selection by OnSelectedMicChanged and passed to Utils.SaveImage.
     */
    protected IPropertyMap _curDeviceInfo;

    /**
     * Returns the last captured image here; overriding it changes what SaveImpl writes.
     */
    protected FCProImage GetImageToSave()
    {
        return getLastCapturedImage();
    }

    public ICATCommand getCapture()
    {
        return _captureCmd;
    }

    public ICATCommand getGoLive()
    {
        return _goLiveCmd;
    }

    public ICATCommandT<String> getSaveImage()
    {
        return _saveCmd;
    }

    protected void setIsLive(boolean isLive)
    {
        _isLive.setValue(isLive);
    }

    public boolean getIsLive()
    {
        return _isLive.getValue();
    }

    protected void setLastCapturedImage(FCProImage lastCapturedImage)
    {
        _lastCapturedImage.setValue(lastCapturedImage);
    }

    public FCProImage getLastCapturedImage()
    {
        return _lastCapturedImage.getValue();
    }

    public ICATEvent getImageCapturedEvent()
    {
        return _imageCapturedEvent;
    }

    public ICATEvent getGoLiveEvent()
    {
        return _goLiveEvent;
    }

    public IMPCSelector getMPCSelector()
    {
        return _mpcSelector;
    }

    /**
     * Goes through the GoLive command rather than GoLiveImpl directly.
     */
    public void GoToHomeState()
    {
        getGoLive().Execute();
    }

    /**
     * True is always accepted; false is ignored while interop is active, so interop keeps the
     * workflow active.
     */
    public void setIsActive(boolean isActive)
    {
        if (isActive || !_interOp.getInterOpActive())
            _isActive.setValue(isActive);
    }

    public boolean getIsActive()
    {
        return _isActive.getValue();
    }

    public void setIsSelected(boolean isSelected)
    {
        _isSelected.setValue(isSelected);
    }

    public boolean getIsSelected()
    {
        return _isSelected.getValue();
    }

    public IInspectionWorkflowManager getWorkflowManager()
    {
        return _workflowManager;
    }

    public void setWorkflowManager(IInspectionWorkflowManager value)
    {
        _workflowManager = value;
    }

    protected void OnSoftwareSetupClosed(CATEventArgsT<ProfilesSetupClosedEventArgs> e)
    {
        e.getPayload().getSource();
    }

    /**
     * Consumed and cleared by OnIsActiveChanged when the workflow becomes active.
     */
    protected InspectionProfile _pendingProfileSelectionChange;
    protected Calibration _pendingCalibrationSelectionChange;

    public void setIsInHomeState(boolean isInHomeState)
    {
        _isInHomeState.setValue(isInHomeState);
    }

    public boolean getIsInHomeState()
    {
        return _isInHomeState.getValue();
    }

    /**
     * Subscribers are invoked with EventArgs.Empty each time IsInHomeState is notified as true.
     */
    public IEventHandlerEvent EnteredHomeState()
    {
        return _enteredHomeStateEventHandler;
    }

    protected void OnIsInHomeStateChanged()
    {
        if (_isInHomeState.getValue() && this._enteredHomeStateEventHandler != null)
            _enteredHomeStateEventHandler.Invoke(this, EventArgs.Empty);
    }

    protected void OnIsSelectedChanged()
    {
    }

    /**
     * Property names match case-insensitively; any other name is ignored.
     */
    protected void mpcSelector_PropertyChanged(Object sender, PropertyChangedEventArgs e)
    {
        if (e.getPropertyName().equalsIgnoreCase("SelectedMicroscope"))
            OnSelectedMicChanged();
        else if (e.getPropertyName().equalsIgnoreCase("SelectedCalibration"))
            OnSelectedCalChanged();
        else if (e.getPropertyName().equalsIgnoreCase("SelectedProfile"))
            OnSelectedProfileChanged();
        else if (e.getPropertyName().equalsIgnoreCase("Magnification"))
            OnMagnificationChanged();
        else if (e.getPropertyName().equalsIgnoreCase("OverlayMode"))
            OnOverlayModeChanged();
    }

    /**
     * A new microscope forces the workflow live if it was not. The device info map is rebuilt only
     * for a non-null microscope, so after deselection the old map remains.
     */
    protected void OnSelectedMicChanged()
    {
        Logger.Debug("OnSelectedMicChanged: IsLive = " + getIsLive());
        if (!getIsLive())
            this._goLiveCmd.Execute();

        com.daldevex.fit.fcmobile.microscopes.IMicroscope mic = _mpcSelector.getSelectedMicroscope();
        if (mic != null)
        {
            _curDeviceInfo = new PropertyMap();
            writeDeviceInfo(mic, _curDeviceInfo);
        }
    }

    /**
     * The serial number is the device host label, used only for SCFMicroscope; otherwise it stays
     * empty. For example, a short name "P1" and label "123" give the unique ID "P1_123", and with
     * no label "P1_".
     */
    protected static void writeDeviceInfo(com.daldevex.fit.fcmobile.microscopes.IMicroscope mic, IPropertyMap dest)
    {
        dest.setString("DeviceModel", mic.getShortName());
        String labelStr = "";
        if (mic instanceof SCFMicroscope)
        {
            Ref<String> label = new Ref<>();
            if (((SCFMicroscope) mic).getDeviceHost().GetLabel(label))
            {
                labelStr = label.item;
            }
        }

        dest.setString("DeviceSerialNo", labelStr);
        dest.setString("DeviceUniqueID", mic.getShortName() + "_" + labelStr);
        dest.setString("DeviceFirmwareVer", mic.getFirmwareVersion().toString(4));
    }

    protected void OnSelectedCalChanged()
    {
    }

    protected void OnSelectedProfileChanged()
    {
    }

    protected void OnMagnificationChanged()
    {
    }

    protected void OnOverlayModeChanged()
    {
    }

    /**
     * Null until a save succeeds, and again after each go-live.
     */
    public File getLastSavedFile()
    {
        return this._lastSavedFile;
    }
}
