/*
 * Runs a fiber inspection test on top of the capture workflow and tracks which view the user is
 * in: live, frozen, inspected, archived or opened from file. These are observable flags, together
 * with the last inspection result and an inspection document model, and property evaluators watch
 * them to enable or disable the test, archive, view and save commands. An inspection arrives by
 * one of two paths. The TestFiber command runs the engine synchronously. Otherwise the selected
 * microscope's test callbacks and the IInspectionCallbacks methods time the run and end in
 * InspectionCompleted. Both paths store the result, which rebuilds the document model, and then
 * branch to the success path (inspected view, status text, optional auto archive) or the failure
 * path (back to live, error text). The app busy counter is pushed when a test starts and popped by
 * the completion paths, and the microscope handlers are moved to each newly selected scope.
 */
package com.daldevex.fit.fcmobile.application.workflow;

import android.os.Build;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.CanExecuteStrategy;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.IChainingFunction;
import com.daldevex.fit.applications.commands.IParameterizedCATCommandT2;
import com.daldevex.fit.applications.commands.ParameterizedCATActionCommandT2;
import com.daldevex.fit.applications.events.CATEventArgs;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.EventDefinition;
import com.daldevex.fit.applications.events.EventOwnershipToken;
import com.daldevex.fit.applications.events.ICATEvent;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IActionT2;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IStatusMessageHandler;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionCallbacks;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionDocumentModel;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionEngine;
import com.daldevex.fit.fcmobile.application.inspection.InspectionDocumentModel;
import com.daldevex.fit.fcmobile.application.settings.IP5000i;
import com.daldevex.fit.fcmobile.application.settings.ISelections;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.application.settings.ReportingMethod;
import com.daldevex.fit.fcmobile.application.setup.IFilenameProvider;
import com.daldevex.fit.fcmobile.graphix.FCProDocumentVisuals;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.ErrorCode;
import com.daldevex.fit.fcmobile.inspection.InspectionReport;
import com.daldevex.fit.fcmobile.inspection.ZoneEvaluationResult;
import com.daldevex.fit.fcmobile.microscopes.AutoFocusEventArgs;
import com.daldevex.fit.fcmobile.microscopes.ButtonEventArgs;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.reporting.InspectionReportEngine;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.googleanalytics.Breadknife;
import com.daldevex.fit.hacks.interop.fcm.IInterOp;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.OverlayMode;
import com.daldevex.fit.stratasync.StrataSyncDevice;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * Test workflow state machine and coordination logic
 */
public class TestWorkflow  extends CaptureWorkflow implements ITestWorkflow, IInspectionCallbacks  {
    /**
     *  ILogger instances
     */
    private static ILogger Logger;
    private static ILogger PropertyLogger;
    private static ILogger CommandLogger;
    /**
     * The loggers and factory are static, so all instances share them. The first constructor that
     * finds Logger null sets all four from its own container, and later instances reuse them
     * without resolving again.
     */
    protected static ILoggerFactory LoggerFactory;

    /**
     *  Custom event members
     */
    public static final EventDefinition InspectionStarted;
    /**
     * Each ownership token is filled by EventDefinition.define through the shared Ref in the
     * static block. The constructor needs the token to obtain the raisable form of the matching
     * event from the event scope.
     */
    protected static EventOwnershipToken _InspectionStartedOwnership;
    public static final EventDefinition InspectionImageCaptureComplete;
    protected static EventOwnershipToken _InspImageCaptureCompleteOwnership;
    public static final EventDefinition InspectionCompleted;
    protected static EventOwnershipToken _InspectionCompletedOwnership;

    static {
        // One Ref serves all three definitions, so each token must be copied out right after its
        // define call, before the next call replaces ref.item.
        Ref<EventOwnershipToken> ref = new Ref<EventOwnershipToken>();
        InspectionStarted = EventDefinition.define("InspectionStarted", ref);
        _InspectionStartedOwnership = ref.item;
        InspectionImageCaptureComplete = EventDefinition.define("InspectionImageCaptureComplete", ref);
        _InspImageCaptureCompleteOwnership = ref.item;
        InspectionCompleted = EventDefinition.define("InspectionCompleted", ref);
        _InspectionCompletedOwnership = ref.item;
    }

    /**
     *  Other members
     */
    protected IRaisableEvent _inspectionStartedEvent;   // subscribable type of InspectionStarted
    protected IRaisableEvent _inspectionImageCaptureCompleteEvent; // subscribable type of InspectionImageCaptureComplete
    protected IRaisableEvent _inspectionCompletedEvent; // subscribable type of InspectionCompleted

    /**
     * Holds the error code of the last result processed by InspectionCompleted.
     * OnSelectedMicChanged clears the status message when this is not None and the workflow is
     * live.
     */
    protected ErrorCode _lastInspectionCode = ErrorCode.None;

    protected IInspectionEngine _inspectionEngine;
    protected InspectionReport _report;
    protected InspectionReportEngine _reportEngine;
    protected IUserInfo _userInfo;    // for report creation
    protected IStatusMessageHandler _statusMsgHandler;

    /**
     * A zero epoch time means no timing is in progress. The constructor zeroes both start times;
     * InspectionStarted and InspectionCaptureCompleted set them to the current time;
     * InspectionCompleted measures them and zeroes them again.
     */
    protected Calendar _testFiberStartTime;
    /**
     * Durations are in milliseconds and are -1 when the matching start time was zero at
     * completion.
     */
    protected long _testFiberTotalDurMS;
    protected Calendar _analysisStartTime;
    protected long _analysisDurMS;
    /**
     * Gives this workflow a vote on the selector's select-next-microscope command. Its BaseValue
     * is driven by the evaluator built in the constructor.
     */
    protected CanExecuteStrategy _canSelectNextMicStgy;
    /**
     * Set to true by TestFiberImpl just before the engine runs. While it is true, OnTestFinished
     * ignores the microscope's own finished notification, so a host-started test is not processed
     * a second time through InspectionCompleted.
     */
    private boolean _hostInitiatedTest = false;
    /**
     * Set by InspectionStarted and cleared by InspectionCompleted. A repeated start before
     * completion therefore pushes busy only once.
     */
    private boolean _testRunning = false;
    /**
     * Remembers the scope that currently carries the three handlers below, so OnSelectedMicChanged
     * can remove them from it before attaching them to the next selection.
     */
    private IMicroscope _curSCFMic;

    /**
     * The handlers are kept in fields so that the same instances go to both AddHandler and
     * RemoveHandler. The Character payload is ignored.
     */
    protected IActionT<Character> curSCFMic_TestStarted = new IActionT<Character>() {
        @Override
        public void Invoke(Character e) {
            Logger.Debug("TestWorkflow:curSCFMic_TestStarted.Invoke:");
            OnTestStarted();
        }
    };

    /**
     * Passes the scope's combined result on to OnTestFinished, which decides whether to process
     * it.
     */
    protected IActionT<CombinedInspectionResult> curSCFMic_TestFinished = new IActionT<CombinedInspectionResult>() {
        @Override
        public void Invoke(CombinedInspectionResult e) {
            Logger.Debug("TestWorkflow:curSCFMic_TestFinished.Invoke:");
            OnTestFinished(e);
        }
    };

    /**
     * Passes the live-video flag on to OnLiveVideoModeChanged; only true has an effect there.
     */
    protected IActionT<Boolean> curSCFMic_LiveVideoModeChanged = new IActionT<Boolean>() {
        @Override
        public void Invoke(Boolean e) {
            Logger.Debug("TestWorkflow:curSCFMic_LiveVideoModeChanged.Invoke:");
            OnLiveVideoModeChanged(e);
        }
    };

    /**
     * Implement INotifyPropertyChanged
     */
    protected void NotifyPropertyChanged(String propertyName) {
        // The base notification runs first, so listeners of LastInspectionResult see the new value
        // before the document model is replaced, which raises its own InspectionDocumentModel
        // change.
        super.NotifyPropertyChanged(propertyName);

        // Each LastInspectionResult change is handled here. A result with at least one
        // magnification result gets a new document model. A null result clears the model. A
        // non-null result with neither magnification result leaves the previous model in place.
        if (propertyName.equalsIgnoreCase("LastInspectionResult")) {
            if (this.getLastInspectionResult() != null )
            {
                CombinedInspectionResult cir = this.getLastInspectionResult();
                if (cir.HighMagResult != null || cir.LowMagResult != null)
                {
                    ISelections docModelState = this._container.Resolve(ISelections.class);
                    InspectionDocumentModel inspectionModel = new InspectionDocumentModel(this.getLastInspectionResult(), LoggerFactory, docModelState);
                    // Requires a selected microscope. The new model starts at the magnification
                    // that scope is currently set to.
                    inspectionModel.getSetMagnification().Execute(this._mpcSelector.getSelectedMicroscope().getMagnification());
                    this.setInspectionDocumentModel (inspectionModel);
                }
            }
            else
                this.setInspectionDocumentModel (null);
        }
    }

    //// Overrides
    protected void CaptureImpl() {
        // After the base capture, the workflow enters the frozen state and leaves the inspected
        // state. The save evaluator then enables saving if a captured image exists and is unsaved.
        super.CaptureImpl();
        this.setIsFrozen(true);
        this.setIsInspected(false);
    }

    /**
     * Before going live, a breadcrumb is made for the state being left. Leaving an inspection
     * gives a report breadcrumb, and leaving a frozen capture gives an image breadcrumb. Nothing
     * is made when no microscope is selected or neither flag is set. Inspected is checked first,
     * so a state with both flags set gives a report breadcrumb.
     */
    protected void GoLiveImpl() {
        if (this._mpcSelector.getSelectedMicroscope() != null) {
            if(this.getIsInspected()) {
                Breadknife.makeReportBreadcrumb(
                        this._mpcSelector.getSelectedMicroscope(),
                        this, this._reportingSettings,
                        this._microscopeSettings.getP5000i(),
                        this.getLastInspectionResult(),
                        this.getIsArchived());
            } else if (this.getIsFrozen()) {
                Breadknife.makeImageBreadcrumb(
                        this._mpcSelector.getSelectedMicroscope(),
                        this,
                        this._reportingSettings,
                        this._container.Resolve(IP5000i.class),
                        this.getIsSaved());
            }
        }
        // All result-view flags and the opened report path are reset before the base
        // implementation runs. The archive and view-report evaluators therefore turn their
        // commands off as part of returning to live.
        this.setIsFrozen(false);
        this.setIsInspected(false);
        this.setIsArchived(false);
        this.setIsOpenedFileState(false);
        this._openedFileReportPath = null;
        super.GoLiveImpl();
    }

    protected FCProImage GetImageToSave() {
        // In the frozen state this returns the raw capture. In the inspected state it returns the
        // document model's selected image, or null if there is no model. In live or any other
        // state it returns null. Frozen is checked first.
        return this.getIsFrozen() ? this.getLastCapturedImage() : (this.getIsInspected() && getInspectionDocumentModel() != null ? this.getInspectionDocumentModel().getSelectedImage() : null);
    }

    /**
     * Each property's setter calls NotifyPropertyChanged with the name given in the constructor.
     * Those same strings are the trigger names used by the command evaluators, so renaming a
     * property means changing its triggers too.
     */
    protected ObservableProperty<Boolean> _isFrozenProp;
    protected ObservableProperty<Boolean> _isInspectedProp;
    protected ObservableProperty<Boolean> _isArchivedProp;
    protected ObservableProperty<Boolean> _isOpenedFileStateProp;  // The opened state that is used by Report Archive
    protected ObservableProperty<CombinedInspectionResult> _lastInspResultProp;
    protected ObservableProperty<IInspectionDocumentModel> _inspDocModelProp;

    // Test Fiber command
    protected CATActionCommand _testFiberCmd;
    // Save report command
    protected ParameterizedCATActionCommandT2<String,String> _archiveCmd;
    // Drill-into result command (no action)
    protected CATActionCommand _viewReportDetailsCmd;
    // View report command (no action)
    protected CATActionCommand _viewReportCmd;

    //// TestWorkflow constructor
    public TestWorkflow(IUnityContainer container, IMPCSelector mpcSelector,
                           IInspectionEngine inspectionEngine,
                           IUserInfo userInfo,
                           IStatusMessageHandler statusMsgHandler,
                           IApplicationStatus appStatus,
                           IMessageBoxService msgBoxSvc,
                           IToastService toastSvc,
                           IInterOp p5000iInterOp)
    {
        // The base constructor runs first, so _container, _mpcSelector, _saveCmd, _isSaved and the
        // other inherited members used below already exist.
        super(container, mpcSelector, appStatus, msgBoxSvc, toastSvc, userInfo, p5000iInterOp);

        // Only the first instance resolves a logger factory; see the static logger fields.
        if (Logger == null) {
            // resolve the class specific ILogger instance
            LoggerFactory = _container.Resolve(ILoggerFactory.class);
            Logger = LoggerFactory.CreateLogger("TestWorkflow");
            PropertyLogger = LoggerFactory.CreateLogger("TestWorkflow.ObservableProperty");
            CommandLogger = LoggerFactory.CreateLogger("TestWorkflow.Command");
        }

        Logger.Debug("Begin constructing TestWorkflow...");

        _inspectionEngine = inspectionEngine;
        // The engine's capture-completed notification is passed on as this workflow's
        // InspectionImageCaptureComplete event through onImageCaptureCompleted.
        _inspectionEngine.CaptureCompleted().AddHandler(new IEventHandler() {
                                                            @Override
                                                            public void Invoke(Object sender, EventArgs e)
                                                            {
                                                                TestWorkflow.this.onImageCaptureCompleted();
                                                            }
                                                        }
        );

        // Create observable properties
        Class booleanClass = Boolean.class;
        // One adapter is shared by every observable property, so each change goes through this
        // class's NotifyPropertyChanged override, including the hook that rebuilds the document
        // model.
        IActionT<String> _notifyPropertyChanged = new IActionT<String>() {
            @Override
            public void Invoke(String item)
            {
                TestWorkflow.this.NotifyPropertyChanged(item);
            }
        };

        _isFrozenProp = new ObservableProperty<Boolean>(this, "IsFrozen", booleanClass, _notifyPropertyChanged, PropertyLogger);
        _isInspectedProp = new ObservableProperty<Boolean>(this, "IsInspected", Boolean.class, _notifyPropertyChanged, PropertyLogger);
        _isArchivedProp = new ObservableProperty<Boolean>(this, "IsArchived", Boolean.class, _notifyPropertyChanged, PropertyLogger);
        _isOpenedFileStateProp = new ObservableProperty<Boolean>(this, "IsOpenedFileState", Boolean.class, _notifyPropertyChanged, PropertyLogger);
        _lastInspResultProp = new ObservableProperty<CombinedInspectionResult>(this, "LastInspectionResult", CombinedInspectionResult.class, _notifyPropertyChanged, PropertyLogger);
        _inspDocModelProp = new ObservableProperty<IInspectionDocumentModel>(this, "InspectionDocumentModel", IInspectionDocumentModel.class, _notifyPropertyChanged, PropertyLogger);

        // Create command objects
        _testFiberCmd = new CATActionCommand(this, "TestFiber", new IAction() {
            public void Invoke()
            {
                TestFiberImpl();
            }
        }, CommandLogger );

        // Can strategy for test fiber requires IsActive, IsLive, and a microscope and profile
        // If a microscope spontaneously disconnects, we want to be able to handle it.

        PropertyEvaluator<Boolean> config = new PropertyEvaluator<Boolean>();
        // TestFiber is enabled only when the workflow is active and live, a microscope is selected
        // and responsive, and a profile is selected. Unresponsiveness has no trigger of its own,
        // so a change in it is seen only on the next evaluation caused by one of the four triggers
        // below.
        config.setEvaluateFunction(new IFuncT<Boolean>() {
            @Override
            public Boolean Invoke() {
                return TestWorkflow.this.getIsActive() && TestWorkflow.this.getIsLive()
                        && TestWorkflow.this._mpcSelector.getSelectedMicroscope() != null
                        && !TestWorkflow.this._mpcSelector.getSelectedMicroscope().getIsUnresponsive()
                        && TestWorkflow.this._mpcSelector.getSelectedProfile() != null;
            }
        });
        // Evaluation reruns whenever any of these named properties changes on the given object.
        config.AddPropertyTrigger(this, "IsActive");
        config.AddPropertyTrigger(this, "IsLive");
        config.AddPropertyTrigger(this._mpcSelector, "SelectedMicroscope");
        config.AddPropertyTrigger(this._mpcSelector, "SelectedProfile");
        _testFiberCmd.ConfigureCanExecuteStrategy(config);

        // The two string parameters map, in order, to ArchiveImpl's file name and comments.
        _archiveCmd = new ParameterizedCATActionCommandT2<String,String>(this, "SaveReport", new IActionT2<String, String>() {
            @Override
            public void Invoke(String item1, String item2) {
                TestWorkflow.this.ArchiveImpl(item1, item2);
            }
        }, CommandLogger);

        config = new PropertyEvaluator<Boolean>();
        config.setEvaluateFunction(new IFuncT<Boolean>() {
            @Override
            public Boolean Invoke() {
                // Archiving needs an active workflow with an inspected result that is not yet
                // archived and was not opened from a file. After a successful archive, IsArchived
                // disables it until GoLiveImpl clears the flag.
                return TestWorkflow.this.getIsActive() && TestWorkflow.this.getIsInspected() &&
                        !TestWorkflow.this.getIsArchived() && !TestWorkflow.this.getIsOpenedFileState() &&
                        TestWorkflow.this.getLastInspectionResult() != null;
            }
        });
        config.AddPropertyTrigger(this, "IsActive");
        config.AddPropertyTrigger(this, "IsInspected");
        config.AddPropertyTrigger(this, "IsArchived");
        config.AddPropertyTrigger(this, "IsOpenedFileState");
        config.AddPropertyTrigger(this, "LastInspectionResult");
        _archiveCmd.ConfigureCanExecuteStrategy(config);

        // The action is empty; only the enablement set by the evaluator below is used from this
        // class.
        _viewReportDetailsCmd = new CATActionCommand(this, "StartReadings", new IAction() {
            public void Invoke()
            {
            }
        }, CommandLogger);
        config = new PropertyEvaluator<Boolean>();
        config.setEvaluateFunction(new IFuncT<Boolean>() {
            @Override
            public Boolean Invoke() {
                return TestWorkflow.this.getIsActive() && TestWorkflow.this.getIsInspected() && TestWorkflow.this.getLastInspectionResult() != null;
            }
        });
        config.AddPropertyTrigger(this, "IsActive");
        config.AddPropertyTrigger(this, "IsInspected");
        config.AddPropertyTrigger(this, "LastInspectionResult");
        _viewReportDetailsCmd.ConfigureCanExecuteStrategy(config);

        // This action is also empty. The command is enabled exactly while IsOpenedFileState is
        // true.
        _viewReportCmd = new CATActionCommand(this, "ViewReport", new IAction() {
            public void Invoke()
            {
            }
        }, CommandLogger);
        config = new PropertyEvaluator<Boolean>();
        config.setEvaluateFunction(new IFuncT<Boolean>()
        {
            @Override
            public Boolean Invoke() { return TestWorkflow.this.getIsOpenedFileState(); }
        });
        config.AddPropertyTrigger(this, "IsOpenedFileState");
        _viewReportCmd.ConfigureCanExecuteStrategy(config);
        PropertyEvaluator<Boolean> config4 = new PropertyEvaluator<Boolean>();
        config4.setEvaluateFunction(new IFuncT<Boolean>() {
            @Override
            public Boolean Invoke() {

                // Save enablement is checked state by state, in this order: active, frozen, live,
                // inspected. Frozen with a capture and IsSaved false gives true. Live with an
                // unresponsive or missing microscope gives false. Inspected with a model whose
                // selected image has a null Image gives false.
                if (!TestWorkflow.this.getIsActive())
                    return false;

                // Enabled when there is an image that has not been saved yet
                if (TestWorkflow.this.getIsFrozen())
                    return TestWorkflow.this.getLastCapturedImage() != null && !TestWorkflow.this.getIsSaved();
                else if (TestWorkflow.this.getIsLive())
                    return TestWorkflow.this._mpcSelector.getSelectedMicroscope() == null || TestWorkflow.this._mpcSelector.getSelectedMicroscope().getIsUnresponsive() ? false : !TestWorkflow.this.getIsSaved();
                else if (TestWorkflow.this.getIsInspected())
                    return !(TestWorkflow.this.getInspectionDocumentModel() == null || TestWorkflow.this.getInspectionDocumentModel().getSelectedImage() == null || TestWorkflow.this.getInspectionDocumentModel().getSelectedImage().Image == null || TestWorkflow.this.getIsSaved());
                else
                    return false;
            }
        });
        config4.AddPropertyTrigger(this._mpcSelector, "SelectedMicroscope");
        config4.AddPropertyTrigger(this, "IsActive");
        config4.AddPropertyTrigger(this, "IsLive");
        config4.AddPropertyTrigger(this, "IsFrozen");
        config4.AddPropertyTrigger(this, "IsInspected");
        // IsSaved is watched through the Value property of the inherited _isSaved object. The
        // image is watched through a dotted path, so a change of the model's selected image also
        // re-evaluates save.
        config4.AddPropertyTrigger(_isSaved, "Value");
        config4.AddPropertyTrigger(this, "InspectionDocumentModel.SelectedImage.Image");
        // _saveCmd comes from the base class; this ties its enablement to the states of this
        // class.
        _saveCmd.ConfigureCanExecuteStrategy(config4);

        // Support for Attach/Detach events
        IEventScope eventScope = _container.Resolve(IEventScope.class);

        // These calls need the ownership tokens from the static block. The resulting events are
        // exposed as ICATEvent through the getters below.
        _inspectionStartedEvent = eventScope.getRaisableEvent(InspectionStarted, _InspectionStartedOwnership);
        _inspectionImageCaptureCompleteEvent = eventScope.getRaisableEvent(InspectionImageCaptureComplete, _InspImageCaptureCompleteOwnership);
        _inspectionCompletedEvent = eventScope.getRaisableEvent(InspectionCompleted, _InspectionCompletedOwnership);

        // Other initialization
        _report = null;
        // Kept for ArchiveImpl and AutoArchive, which read and update the fiber ID and test
        // comments.
        _userInfo = userInfo;
        _statusMsgHandler = statusMsgHandler;

        // Combines this workflow's vote with the other strategies on the select-next-microscope
        // command through MyChainingFunction.
        _canSelectNextMicStgy = new CanExecuteStrategy(new IChainingFunction() {
            @Override
            public Boolean Invoke(Boolean current, Boolean result)
            {
                return MyChainingFunction(current, result);
            }
        })
        ;
        // This evaluator writes the negation of IsOpenedFileState into the strategy's BaseValue,
        // so switching microscopes is blocked while a report opened from file is shown. Evaluate
        // is called once right away to set the initial value before any trigger fires.
        PropertyEvaluator<Boolean> expr = new PropertyEvaluator<Boolean>();
        expr.setEvaluateFunction(new IFuncT<Boolean>() {
            @Override
            public Boolean Invoke() { return !TestWorkflow.this.getIsOpenedFileState(); }
        } );
        expr.AddPropertyTrigger(TestWorkflow.this, "IsOpenedFileState");
        expr.setPropertyName("BaseValue");
        expr.setTarget(_canSelectNextMicStgy);
        expr.Evaluate();

        this._mpcSelector.getSelectNextAvailableMicroscope().AddCanExecuteStrategy(_canSelectNextMicStgy);

        // Stores the evaluator in the inherited _keepAliveRefs list, keeping it referenced from
        // the workflow.
        _keepAliveRefs.add(expr);

        _reportEngine = new InspectionReportEngine();
        // Zero epoch time marks that no timing is running; see InspectionCompleted.
        _testFiberStartTime = Calendar.getInstance();
        _testFiberStartTime.setTimeInMillis(0);
        _analysisStartTime = Calendar.getInstance();
        _analysisStartTime.setTimeInMillis(0);

        // If a microscope is already selected at construction, the handlers are attached now
        // instead of waiting for the next selection change.
        if (this._mpcSelector.getSelectedMicroscope() != null)
        {
            this.OnSelectedMicChanged();
        }

        Logger.Debug("End constructing TestWorkflow");
    }

    //// ITestWorkflow implementation

    public ICATCommand getTestFiber() { return _testFiberCmd; }

    protected void setIsFrozen(boolean isFrozen) { this._isFrozenProp.setValue(isFrozen); }
    public boolean getIsFrozen() { return (boolean)this._isFrozenProp.getValue(); }
    protected void setIsInspected(boolean isInspected) { this._isInspectedProp.setValue(isInspected); }
    public boolean getIsInspected() { return (boolean)this._isInspectedProp.getValue(); }
    protected void setIsArchived(boolean isArchived) { this._isArchivedProp.setValue(isArchived); }
    public boolean getIsArchived() { return (boolean)this._isArchivedProp.getValue(); }
    protected void setIsOpenedFileState(boolean isOpenedFileState) { this._isOpenedFileStateProp.setValue(isOpenedFileState); }
    public boolean getIsOpenedFileState() { return (boolean)this._isOpenedFileStateProp.getValue(); }

    /**
     * Setting this property runs NotifyPropertyChanged, which rebuilds or clears the document
     * model.
     */
    protected void setLastInspectionResult (CombinedInspectionResult lastInspResult) { this._lastInspResultProp.setValue(lastInspResult); }
    public CombinedInspectionResult getLastInspectionResult() { return this._lastInspResultProp.getValue(); }

    protected void setInspectionDocumentModel (IInspectionDocumentModel inspDocModel) { this._inspDocModelProp.setValue(inspDocModel); }
    public IInspectionDocumentModel getInspectionDocumentModel() { return this._inspDocModelProp.getValue(); }

    public ICATEvent getInspectionStartedEvent() { return _inspectionStartedEvent; }
    public ICATEvent getInspectionCompletedEvent() { return _inspectionCompletedEvent; }

    /**
     * Runs a host-started inspection synchronously on the calling thread. It marks the app busy,
     * posts a status message, raises InspectionStarted, runs the engine with the selected
     * microscope and profile, and offers the result to InspectionCompleted subscribers. Only if no
     * subscriber marks the args handled does it store the result, take the success or failure
     * path, clear _hostInitiatedTest and pop busy. When the args are handled, none of those steps
     * run here.
     */
    private void TestFiberImpl()
    {
        IMicroscope microscope = this._mpcSelector.getSelectedMicroscope();
        InspectionProfile profile = this._mpcSelector.getSelectedProfile();
        this._appStatus.pushIsBusy();
        Logger.Debug("Running Inspection...");
        _statusMsgHandler.PostMessage(RStringResolver.getLocalized("Running Inspection..."));

        _inspectionStartedEvent.RaiseEvent(this);
        IP5000i settings = this._microscopeSettings.getP5000i();

        // Set before Execute so that a finished notification from the scope during the run is
        // ignored by OnTestFinished.
        this._hostInitiatedTest = true;

        // The find-defects-outside-zones flag and the settings object passed last both come from
        // the same settings read just above.
        CombinedInspectionResult cir = _inspectionEngine.Execute(
                microscope, profile, settings.getFindDefectsOutsideZones(),
                    _reportingSettings, settings);

        CATEventArgsT<CombinedInspectionResult> args =  new CATEventArgsT<CombinedInspectionResult>(this,
                _inspectionCompletedEvent.getID(), cir);
        _inspectionCompletedEvent.RaiseEvent(this, args);

        // Handled is checked after the event returns, so any subscriber can stop the default
        // processing by setting it.
        if(!args.getHandled()) {
            this.setLastInspectionResult(cir);
            // ErrorCode None means success. Any other code goes to the failure path, which returns
            // to live.
            if (cir.ErrorCode == ErrorCode.None)
                this.OnInspectionSuccess(cir);
            else
                this.OnInspectionFailure(cir);
            this._hostInitiatedTest = false;
            Logger.Debug("Inspection complete...");
            this._appStatus.popIsBusy();
        }
    }

    /**
     * Raised with this workflow as the sender whenever the engine reports capture completion.
     */
    private void onImageCaptureCompleted() {
        _inspectionImageCaptureCompleteEvent.RaiseEvent(this);
    }

    public IParameterizedCATCommandT2<String,String> getSaveReport()
    {
        return _archiveCmd;
    }

    /**
     * Writes a report for the last inspection result. It fills in a null or empty file name, makes
     * sure the archive folder exists, and loads or creates the scope's device record and writes it
     * back. It then computes a checksum, generates the report, advances the fiber ID, clears the
     * comments, saves the user info when it can be saved, shows a toast and marks the result
     * archived. With no result it returns at once without touching busy.
     */
    protected void ArchiveImpl(String fileName, String comments) {

        if(this.getLastInspectionResult() != null) {
            this._appStatus.pushIsBusy();

            // A null or empty name is replaced by the provider's name; AutoArchive always passes
            // an empty one.
            if (fileName == null || fileName.equals(""))
            {
                IFilenameProvider namer = this._container.Resolve(IFilenameProvider.class);
                fileName = namer.getFileName();
            }

            // Save report
            CombinedInspectionResult inspectionResult = this.getLastInspectionResult();
            if (inspectionResult != null) {
                try {
                    // Any exception in this block, including a missing selection or a selected
                    // microscope that is not an SCFMicroscope, is logged and told to the user, and
                    // IsArchived is then not set.
                    SCFMicroscope scfMicroscope = (SCFMicroscope) getMPCSelector( ).getSelectedMicroscope( );
                    // The scope's unique ID names the subfolder that holds this device's info
                    // file.
                    String devicePart = scfMicroscope.getUniqueID( );
                    String deviceRootPath = Folders.Downloads + "/JDSU/FiberChekMOBILE/Archives";
                    File deviceRootDir = new File( deviceRootPath );
                    // Continues if the folder already exists, was just created, or is found to be
                    // a folder after mkdirs returns false. Otherwise the IOException goes to the
                    // catch below.
                    if ( !deviceRootDir.exists( ) && !deviceRootDir.mkdirs( ) && !deviceRootDir.isDirectory( )) {
                        throw new IOException( String.format( "Could not create folder %s", deviceRootPath ));
                    }

                    StrataSyncDevice device = new StrataSyncDevice( scfMicroscope );
                    String deviceInfoPath = Folders.Downloads + "/JDSU/FiberChekMOBILE/.strataSync/" + devicePart + "/DeviceInfo.json";
                    File deviceInfoFile = new File( deviceInfoPath );
                    // An existing info file is read so its fields are kept when the record is
                    // written back.
                    if ( deviceInfoFile.exists( )) {
                        device.readFromFile( deviceInfoPath );
                    } else {
                        // Create the containing folder, not the file itself
                        deviceInfoFile.getParentFile( ).mkdirs( );
                    }

                    // The record is rewritten on each archive with the current user info, and both
                    // its import and base paths are set to the archive folder.
                    device.fillInUserInfo( this._userInfo );
                    device.setImportDirPath( deviceRootPath );
                    device.setBaseDirPath( deviceRootPath );
                    device.writeToFile( );

                    // The checksum is computed from the result and passed to the report engine
                    // together with the inherited current device info.
                    String checksum = Utils.getReportChecksum( inspectionResult );
                    File file = _reportEngine.generate(
                            this.getLastInspectionResult( ),
                            this._userInfo,
                            fileName,
                            deviceRootPath,
                            _reportingSettings.getFieldSeparator( ),
                            _reportingSettings.getFormat( ),
                            checksum,
                            _curDeviceInfo
                    );

                    Logger.Debug( "Generated report: " + deviceRootPath + fileName );
                    // The fiber ID advances by its increment only after a report was generated;
                    // for example, index 12 with increment 1 becomes 13. A failure earlier in the
                    // block leaves both the index and the comments unchanged.
                    this._userInfo.getFiberID( ).setIndex( this._userInfo.getFiberID( ).getIndex( ) + this._userInfo.getFiberID( ).getIncrement( ) );
                    this._userInfo.setTestComments( "" );
                    if ( this._userInfo instanceof ISaveable ) {
                        ( (ISaveable) this._userInfo ).Save( );
                    }

                    this._toastService.show(
                            RStringResolver.getLocalized( "Report saved:" ) + " " +
                            file.getAbsolutePath( ) );

                    // _lastSavedFile is inherited. Setting IsArchived disables the archive command
                    // through its evaluator.
                    this._lastSavedFile = file;
                    // Update UI for report saved state
                    this.setIsArchived( true );
                } catch ( Exception e ) {
                    // Any failure is logged and shown as the localized print-error text. Execution
                    // then still reaches popIsBusy, so push and pop stay balanced.
                    Logger.Error( "", e );
                    this._toastService.show( ErrorCode.PrintError.toLocalizedString( ) );
                }
            }
            this._appStatus.popIsBusy();
        }
    }

    public ICATEvent getReportArchiveStartedEvent() { return _reportArchiveStartedEvent; }
    protected IRaisableEvent _reportArchiveStartedEvent;

    public ICATEvent getReportArchivedEvent() { return _reportArchivedEvent; }
    protected IRaisableEvent _reportArchivedEvent;

    public ICATCommand getViewReportDetails() { return _viewReportDetailsCmd; }

    public ICATCommand getViewReport() { return _viewReportCmd; }

    /**
     * Cleared by GoLiveImpl together with the opened-file flag.
     */
    protected String _openedFileReportPath;

    /**
     * Sends a result from outside through the same completion path as a scope-started test, with
     * no document visuals. InspectionCompleted pops busy in its finally block on every call.
     */
    public void InjectInspectionResult(CombinedInspectionResult inspectionResult)
    {
        this.InspectionCompleted(null, inspectionResult);
    }

    /**
     * Handles a test start. Repeated calls are ignored until InspectionCompleted clears
     * _testRunning, so busy is pushed once per test. The event is raised with arguments built from
     * a newly defined InspectionStarted definition.
     */
    public void InspectionStarted()
    {
        Logger.Debug("InspectionStarted:");

        if (!this._testRunning) {
            this._testRunning = true;

            Logger.Debug("Running Inspection...");
            _statusMsgHandler.PostMessage(RStringResolver.getLocalized("Running Inspection..."));

            this._appStatus.pushIsBusy();

            EventDefinition eventID = EventDefinition.define("InspectionStarted");
            CATEventArgs args = new CATEventArgs(this, eventID);
            this._inspectionStartedEvent.RaiseEvent(args);

            // The start time is taken after the event is raised, so time spent in handlers is not
            // part of the measured total.
            this._testFiberStartTime = Calendar.getInstance();
        }
    }

    public void InspectionCaptureCompleted() {
        Logger.Debug("Image Capture Finished. Running Analysis...");
        _statusMsgHandler.PostMessage(RStringResolver.getLocalized("Image Capture Finished. Running Analysis..."));

        EventDefinition eventID = EventDefinition.define("InspectionCaptureCompleted");
        CATEventArgs args = new CATEventArgs(this, eventID);
        this._inspectionImageCaptureCompleteEvent.RaiseEvent(args);

        // Analysis timing starts once capture is done; InspectionCompleted measures it from this
        // point.
        this._analysisStartTime = Calendar.getInstance();
    }

    /**
     * Completes a test. It clears _testRunning, computes both durations, collects tracking
     * properties, raises InspectionCompleted, stores the result and its code, and takes the
     * success or failure path. popIsBusy is in the finally block, so it runs once per call even if
     * a step throws.
     */
    public void InspectionCompleted(FCProDocumentVisuals document, CombinedInspectionResult result)
    {
        _testRunning = false;
        Logger.Debug("Inspection Completed");

        long now = Calendar.getInstance().getTimeInMillis();
        Logger.Debug("InspectionCompleted: now = " + now);

        // Measure total inspection duration
        _testFiberTotalDurMS = -1;
        Logger.Debug("InspectionCompleted: _testFiberTotalDurMS = " + _testFiberTotalDurMS + ", _testFiberStartTime = " + _testFiberStartTime.getTimeInMillis());
        // Example: start at 1,000,000 ms and now at 1,004,250 ms give 4,250. The start is then
        // reset to zero, so a second completion without a new start leaves the total at -1.
        if (_testFiberStartTime != null && _testFiberStartTime.getTimeInMillis() != 0) {
            _testFiberTotalDurMS = now - _testFiberStartTime.getTimeInMillis();
            _testFiberStartTime.setTimeInMillis(0);
        }
        Logger.Debug("InspectionCompleted: _testFiberTotalDurMS = " + _testFiberTotalDurMS + ", _testFiberStartTime = " + _testFiberStartTime.getTimeInMillis());

        // Measure analysis duration
        _analysisDurMS = -1;
        Logger.Debug("InspectionCompleted: _analysisDurMS = " + _analysisDurMS + ", _analysisStartTime = " + _analysisStartTime.getTimeInMillis());
        // The same rule applies here; a completion with no InspectionCaptureCompleted call since
        // the last one leaves -1.
        if (_analysisStartTime != null && _analysisStartTime.getTimeInMillis() != 0) {
            _analysisDurMS = now - _analysisStartTime.getTimeInMillis();
            _analysisStartTime.setTimeInMillis(0);
        }
        Logger.Debug("InspectionCompleted: _analysisDurMS = " + _analysisDurMS + ", _analysisStartTime = " + _analysisStartTime.getTimeInMillis());

        try {

            // Tracking runs before the event is raised, so the uid it writes into
            // AuxInfoPersistent is already on the result when handlers and the document model see
            // it.
            TrackTestFiber(result, _testFiberTotalDurMS, _analysisDurMS);

            CATEventArgsT<CombinedInspectionResult> args = new CATEventArgsT<CombinedInspectionResult>(this,
                    _inspectionCompletedEvent.getID(), result);
            // Here Handled is not checked; the result is stored and processed whatever the
            // subscribers do.
            _inspectionCompletedEvent.RaiseEvent(this, args);

            this.setLastInspectionResult(result);
            this._lastInspectionCode = result.ErrorCode;
            Logger.Debug("InspectionCompleted: _lastInspectionCode = " +
                            ((_lastInspectionCode == null) ? "null" : _lastInspectionCode.toShortString()));

            // The same success and failure split as in TestFiberImpl, based on the result's
            // ErrorCode.
            if (result.ErrorCode == ErrorCode.None)
                this.OnInspectionSuccess(result);
            else
                this.OnInspectionFailure(result);

        } finally {
            _appStatus.popIsBusy();
            Logger.Debug("InspectionCompleted: _appStatus.popIsBusy()");
        }
    }

    /**
     * Builds a string map describing the test and writes a random uid into the result's
     * AuxInfoPersistent. Everything is in one try block, so a missing field stops collection at
     * that point and is logged only as a warning; the caller continues either way.
     */
    private void TrackTestFiber(CombinedInspectionResult cir, long testFiberTime, long analysisTime) {
        try {
            HashMap<String, String> props = new HashMap<String,String>();
            // If the short string is Inspection_AccessDenied, the stored code is AccessDenied;
            // strings without that prefix are stored unchanged.
            props.put("code", cir.ErrorCode.toShortString().replace("Inspection_", ""));

            IMicroscope mic = this._mpcSelector.getSelectedMicroscope();
            if (mic != null) {
                props.put("mic", mic.getFullName());

                // The af entry is added for every microscope type except the two listed.
                if (mic.getMicroscopeType() != MicroscopeType.FBP && mic.getMicroscopeType() != MicroscopeType.FBPi)
                    props.put("af", (mic.getSupportsAutoFocus() ? "1" : "0"));

                if (mic instanceof SCFMicroscope) {
                    props.put("lbl", ((SCFMicroscope) mic).getLabel());
                    props.put("hwt", ((SCFMicroscope) mic).getHardware().toString());

                    if (mic.getFirmwareVersion() != null)
                        props.put("fw", mic.getFirmwareVersion().toString());
                }
            }

            // The profile comes from the low magnification result when it has one, otherwise from
            // the high magnification result.
            InspectionProfile profile = null;
            if (cir.LowMagResult != null)
                profile = cir.LowMagResult.Profile;

            if (profile == null && cir.HighMagResult != null)
                profile = cir.HighMagResult.Profile;

            if (profile != null)
                props.put("prof", profile.Name);

            if (cir.AuxInfoPersistent.HasProperty("OpticalSetting"))
                props.put("cal", cir.AuxInfoPersistent.GetString("OpticalSetting"));

            if (profile != null)
                props.put("ft", profile.FiberType.toString());


            // The pass flag is 1 or 0. The zone list is built only when the combined evaluation
            // fails; zones that pass, fail and pass give "1,0,1".
            if (cir.CombinedEvaluation != null) {
                props.put("pass", (cir.CombinedEvaluation.PassesAll ? "1" : "0"));

                if (!cir.CombinedEvaluation.PassesAll)
                if (cir.CombinedEvaluation.Zones != null)
                {
                    StringBuilder zones = new StringBuilder();

                    for (ZoneEvaluationResult result : cir.CombinedEvaluation.Zones) {
                        if (zones.length() > 0)
                            zones.append(',');

                        zones.append(((result.PassesAll) ? '1' : '0'));
                    }

                    props.put("zones", zones.toString());
                }
            }

            if (cir.LowMagResult != null && cir.LowMagResult.Image != null && cir.LowMagResult.Image.Metadata != null)
            {
                // Focus quality is scaled by 100 and rounded; for example, 0.873 gives 87, stored
                // as "87," followed by the focus region.
                int focus = (int) Math.round(cir.LowMagResult.Image.Metadata.FocusQuality * 100.0);
                props.put("lofo", String.format("%d,%s", focus, cir.LowMagResult.Image.Metadata.FocusRegion));
            }

            if (cir.HighMagResult != null && cir.HighMagResult.Image != null && cir.HighMagResult.Image.Metadata != null)
            {
                int focus = (int) Math.round(cir.HighMagResult.Image.Metadata.FocusQuality * 100.0);
                props.put("hifo", String.format("%d,%s", focus, cir.HighMagResult.Image.Metadata.FocusRegion));
            }

            props.put("layout", this._reportingSettings.getLayout().toString());

            props.put("totalDur", Long.toString(testFiberTime));
            props.put("anlysDur", Long.toString(analysisTime));
            // A fresh uid is made for each completion and stored both in the map and on the
            // result.
            UUID uid = UUID.randomUUID();
            props.put("uid", uid.toString());
            cir.AuxInfoPersistent.Set("uid", uid.toString());


        } catch (Exception e) {
            Logger.Warn("ActivityMonitor exception", e);
        }

    }

    /**
     * Picks the microscope name, profile name and fiber type from the low magnification result
     * when present, otherwise from the high one, each defaulting to "unknown". The id is the
     * hexadecimal XOR of the two halves of a random UUID.
     */
    private static void TrackTiming(CombinedInspectionResult result, int testFiberTime, int analysisTime) {
        HashMap<String,String> props = new HashMap<String,String>();
        if (result != null) {
            String mic = "unknown";
            String profile = "unknown";
            String fiberType = "unknown";

            if (result.LowMagResult != null && result.LowMagResult.Image != null)
                mic = result.LowMagResult.Image.Metadata.MicroscopeFullName;
            else if (result.HighMagResult != null && result.HighMagResult.Image != null)
                mic = result.HighMagResult.Image.Metadata.MicroscopeFullName;


            if (result.LowMagResult != null && result.LowMagResult.Profile != null)
                profile = result.LowMagResult.Profile.Name;
            else if (result.HighMagResult != null && result.HighMagResult.Profile != null)
                profile = result.HighMagResult.Profile.Name;

            if (result.LowMagResult != null && result.LowMagResult.Profile != null)
                fiberType = result.LowMagResult.Profile.FiberType.getDisplayName();
            else if (result.HighMagResult != null && result.HighMagResult.Profile != null)
                fiberType = result.HighMagResult.Profile.FiberType.getDisplayName();

            props.put("mic", mic);
            props.put("prof", profile);
            props.put("ft", fiberType);
            props.put("os", "Android/" + Build.VERSION.RELEASE);
            props.put("hw", Build.HARDWARE);
            UUID uid = UUID.randomUUID();
            long l1 = uid.getLeastSignificantBits();
            long l2 = uid.getMostSignificantBits();
            props.put("id",  Long.toHexString(l1 ^ l2));
        }
    }

    /*
     * Called after a successful inspection
     */
    protected void OnInspectionSuccess(CombinedInspectionResult result)
    {
        // A blank debug line is logged first, followed by the method name.
        Logger.Debug("");
        Logger.Debug("TestWorkflow.OnInspectionSuccess:");

        // Success moves to the inspected view: not frozen, not live, inspected and not in the home
        // state. These flags drive the archive, view-details and save evaluators.
        setIsFrozen(false);
        setIsLive(false);
        setIsInspected(true);
        setIsInHomeState(false);

        //if fails core area check
        if (getLastInspectionResult().HighMagResult != null && getLastInspectionResult().HighMagResult.Evaluation != null &&
            !getLastInspectionResult().HighMagResult.Evaluation.PassesCoreSaturation) {
            // Status priority: a high magnification core-saturation failure is reported before a
            // low one. A result with neither magnification result posts the high-magnification
            // focus message. Otherwise the message is cleared.
            _statusMsgHandler.PostMessage(ErrorCode.Inspection_HighMagCore.toLocalizedString());
        } else if (getLastInspectionResult().LowMagResult != null && getLastInspectionResult().LowMagResult.Evaluation != null &&
                !getLastInspectionResult().LowMagResult.Evaluation.PassesCoreSaturation) {
            _statusMsgHandler.PostMessage(ErrorCode.Inspection_LowMagCore.toLocalizedString());
        } else if(getLastInspectionResult().LowMagResult == null && getLastInspectionResult().HighMagResult == null) {
            _statusMsgHandler.PostMessage(ErrorCode.Inspection_HighMagFocusTooLow.toLocalizedString());
        } else {
            Logger.Debug("TestWorkflow.OnInspectionSuccess: _statusMsgHandler.ClearMessage()");
            _statusMsgHandler.ClearMessage();
        }

        // Do we auto-archive, auto archive if pass or do we not auto-archive
        boolean doAutoArchive = false;

        // Auto archives every successful result, and AutoIfPass archives only when PassesAll is
        // true. Any other method never archives here.
        if (this._reportingSettings.getMethod() == ReportingMethod.Auto)
            doAutoArchive = true;
        else if (this._reportingSettings.getMethod() == ReportingMethod.AutoIfPass)
            doAutoArchive = this.getLastInspectionResult().CombinedEvaluation.PassesAll;

        // Both callers set LastInspectionResult to the same result before calling this method, so
        // the stored result and the parameter match.
        if (doAutoArchive)
            this.AutoArchive();
    }

    /**
     * Failure path. It makes a report breadcrumb with archived set to false, returns to live,
     * stores the result, clears the document model and posts a status message chosen by error
     * code.
     */
    protected void OnInspectionFailure(CombinedInspectionResult result) {
        Logger.Debug("TestWorkflow.OnInspectitonFailure:");

        if (this._mpcSelector.getSelectedMicroscope( ) != null) {
            Breadknife.makeReportBreadcrumb(
                this._mpcSelector.getSelectedMicroscope( ),
                this, this._reportingSettings,
                this._microscopeSettings.getP5000i( ),
                this.getLastInspectionResult( ),
                false);
        }

        // Return to live state
        this.GoLiveImpl( );

        // Change visible status
        this.setLastInspectionResult( result );
        // The model is set to null after the result is stored, so no inspection document remains
        // after a failed result, even if the notification built one.
        this._inspDocModelProp.setValue(null);

        Logger.Error("Inspection error = " + this.getLastInspectionResult( ).ErrorCode);

        // Handle specific error codes
        if ( result.ErrorCode == ErrorCode.Inspection_AccessDenied ) {

            IMicroscope mic = this._mpcSelector.getSelectedMicroscope( );
            if ( mic != null ) {

                // The template's {N1}, {N2} and {N3} are replaced with the scope's display name
                // and two localized labels. The text is resolved twice: first by resource ID, then
                // that text is passed again as a key.
                String message = RStringResolver.getLocalized(RStringResolver.getLocalized(R.string.NotifyNoPassFail))
                                                        .replace( "{N1}", mic.getDisplayName( ))
                                                        .replace( "{N2}", RStringResolver.getLocalized(R.string.MainWindowfsSetup))
                                                        .replace( "{N3}", RStringResolver.getLocalized(R.string.Licensing));
                _statusMsgHandler.PostMessage( message );
            }

        } else if ( result.ErrorCode == ErrorCode.Inspection_DevDisconnected) {
            // A disconnect posts the code's localized text, the same as the general case below.
            _statusMsgHandler.PostMessage(result.ErrorCode.toLocalizedString());

        } else {

            _statusMsgHandler.PostMessage( result.ErrorCode.toLocalizedString());
        }
    }

    protected void AutoArchive()
    {
        Logger.Debug("");
        Logger.Debug("Automatically archiving new report...");
        // An empty name makes ArchiveImpl ask the filename provider; the comments come from the
        // stored user info.
        this.ArchiveImpl("", this._userInfo.getTestComments());
    }

    protected void OnSelectedCalChanged() {
        // A calibration change while frozen or inspected runs the inherited GoLive command;
        // nothing happens when the workflow is already live.
        if(!this.getIsLive()) {
            this._goLiveCmd.Execute();
        }
    }

    protected void OnSelectedProfileChanged()  {
        // A profile change is treated the same way as a calibration change.
        if(!this.getIsLive()) {
            this._goLiveCmd.Execute();
        }
    }

    protected void OnMagnificationChanged()
    {
        // Outside live view, a FiberChek applies the new magnification to the inspection document
        if ( !this.getIsLive() &&
                getMPCSelector( ).getSelectedMicroscope( ).getModel( ).equalsIgnoreCase("FiberChek"))
        {
            // Reached only outside live view; a selected microscope must exist here, and the
            // magnification is applied only when a document model exists.
            MagnificationType magnificationType = getMPCSelector( ).getSelectedMicroscope( ).getMagnification();
            if (getInspectionDocumentModel( ) != null)
                getInspectionDocumentModel( ).getSetMagnification().Execute(magnificationType);
        }
    }

    protected void OnOverlayModeChanged( )
    {
        // Outside live view, a FiberChek applies the overlay mode to the inspection document
        if ( !this.getIsLive( ) &&
                getMPCSelector( ).getSelectedMicroscope( ).getModel( ).equalsIgnoreCase("FiberChek") )
        {
            // A selected microscope must exist here; overlays are applied only when a document
            // model exists.
            Boolean showOverlays = getMPCSelector( ).getSelectedMicroscope( ).getOverlayMode( ) != OverlayMode.None;
            // Overlays are shown for every overlay mode other than None.
            if (this.getInspectionDocumentModel( ) != null)
                this.getInspectionDocumentModel( ).getSetShowOverlays( ).Execute(showOverlays);
        }
    }

    /**
     * Maps the scope's hardware buttons to commands, based on the current state, while this
     * workflow is active. The event is marked handled whether or not any command runs; when the
     * workflow is inactive it is left untouched.
     */
    protected void OnMicroscopeButtonPressed(CATEventArgsT<ButtonEventArgs> args)
    {
        if(this.getIsActive())
        {
            args.setHandled( true );

            boolean captureBtn = args.getPayload().getCaptureButtonPressed();
            boolean focusBtn = args.getPayload().getFocusButtonPressed();
            boolean magBtn = args.getPayload().getMagnificationButtonPressed();

            // Live state
            if (this.getIsLive())
            {
                // Live: capture alone starts a test; focus or magnification presses do nothing
                // here.
                if ( captureBtn && !focusBtn )
                    getTestFiber().Execute();
            }

            // Freeze state
            else if (getIsFrozen())
            {
                // Frozen: capture alone saves the image with a null argument; focus alone, or
                // capture and focus together, return to live.
                if (captureBtn && !focusBtn)
                    getSaveImage().Execute(null);
                else if (focusBtn && !captureBtn)
                    getGoLive().Execute();
                else if (captureBtn && focusBtn)// capture+focus = toggle
                    getGoLive().Execute();
            }

            // Inspected state
            else if (this.getIsInspected())
            {
                // Inspected: capture, focus or both return to live, and magnification alone
                // toggles the model's magnification. Capture and focus are checked first, so
                // magnification pressed together with capture still returns to live.
                if (captureBtn && !focusBtn)
                    getGoLive().Execute();
                else if (focusBtn && !captureBtn)
                    getGoLive().Execute();
                else if (captureBtn && focusBtn)    // capture+focus = toggle
                    getGoLive().Execute();
                else if (magBtn && !captureBtn && !focusBtn)    // magBtn only = toggle inspResult mag.
                    this.getInspectionDocumentModel().getToggleMagnification().Execute();
            }
        }
    }

    protected void OnAutoFocusEvent(CATEventArgsT<AutoFocusEventArgs> e)
    {
    }

    /**
     * Runs the base handling, then moves the handlers from the previous scope to the new one so
     * that only one scope delivers test and live-video notifications. If the base constructor
     * calls this override, Java field initializers have not run yet, so the handler fields and
     * _statusMsgHandler can be null; the null checks cover that.
     */
    protected void OnSelectedMicChanged()
    {
        super.OnSelectedMicChanged();

        // Move the test event handlers from the previous microscope to the newly selected one
        if (this._curSCFMic != null && curSCFMic_TestStarted != null && curSCFMic_TestFinished != null) {
            this._curSCFMic.TestStartedEvent().RemoveHandler(curSCFMic_TestStarted);
            this._curSCFMic.TestFinishedEvent().RemoveHandler(curSCFMic_TestFinished);
            Logger.Debug("OnSelectedMicChanged:_curSCFMic.TestStartedMsgReceived().RemoveHandler: getHandlerCount = " + this._curSCFMic.TestStartedEvent().getHandlerCount());
            Logger.Debug("OnSelectedMicChanged:_curSCFMic.TestFinishededMsgReceived().RemoveHandler: getHandlerCount = " + this._curSCFMic.TestFinishedEvent().getHandlerCount());

            this._curSCFMic.LiveVideoModeChanged().RemoveHandler(curSCFMic_LiveVideoModeChanged);
        }

        // The selection may be null, in which case no handlers are attached until the next change.
        this._curSCFMic = this._mpcSelector.getSelectedMicroscope();

        if (this._curSCFMic != null && curSCFMic_TestStarted != null && curSCFMic_TestFinished != null) {
            this._curSCFMic.TestStartedEvent().AddHandler(curSCFMic_TestStarted);
            this._curSCFMic.TestFinishedEvent().AddHandler(curSCFMic_TestFinished);
            Logger.Debug("OnSelectedMicChanged:_curSCFMic.TestStartedMsgReceived().AddHandler: getHandlerCount = " + this._curSCFMic.TestStartedEvent().getHandlerCount());
            Logger.Debug("OnSelectedMicChanged:_curSCFMic.TestFinishededMsgReceived().AddHandler: getHandlerCount = " + this._curSCFMic.TestFinishedEvent().getHandlerCount());

            this._curSCFMic.LiveVideoModeChanged().AddHandler(curSCFMic_LiveVideoModeChanged);
        }

        // When the workflow is live and the last processed result failed, the leftover error text
        // is cleared as the scope changes.
        if (_statusMsgHandler != null && _lastInspectionCode != ErrorCode.None && this.getIsLive()) {
            _statusMsgHandler.ClearMessage();
        }
    }

    private void OnTestStarted() {
        Logger.Debug("TestWorkflow.OnTestStarted");
        // Start notifications from the scope are acted on only while this workflow is selected.
        if (this.getIsSelected())
            this.InspectionStarted();
    }

    private void OnTestFinished(CombinedInspectionResult combinedInspectionResult) {
        Logger.Debug("TestWorkflow.OnTestFinished: _hostInitiatedTest = " + Boolean.toString(_hostInitiatedTest));
        // Finished notifications are processed only while this workflow is selected and no
        // host-started test is running; TestFiberImpl processes its own result.
        if (!_hostInitiatedTest && this.getIsSelected())
            this.InspectionCompleted(null, combinedInspectionResult);
    }

    private void OnLiveVideoModeChanged(Boolean liveVideo) {
        Logger.Debug("TestWorkflow.OnLiveVideoModeChanged: liveVideo = " + Boolean.toString(liveVideo));
        // Only a switch to live video resets the workflow to live; false is only logged.
        if (liveVideo)
            GoLiveImpl();
    }
}
