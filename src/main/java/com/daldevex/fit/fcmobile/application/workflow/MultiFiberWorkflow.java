/*
 * Drives a multi-fiber inspection session: numbered fiber slots from zero, each holding at most
 * one combined inspection result in an InspectionResultCollection kept in a work-in-progress cache
 * directory. Observable properties for fiber index, tested count, current result, test name and
 * comments all report through NotifyPropertyChanged, which keeps the result, pass flag, comments
 * and fiber name in step. Commands built in the constructor send user actions to the *Impl
 * methods, and their can-execute evaluators are re-run when the properties they watch change.
 * GoToHomeState opens a fresh cache directory and report, GoToLastSavedState and
 * SetDataDirectoryImpl resume an existing one, OnInspectionSuccess stores a result at the current
 * index, and ArchiveImpl writes the group report and then starts over. Configuration changes wait
 * in _nextConfig until the home state, the next reset or a directory switch.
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
import com.daldevex.fit.applications.events.CATEventArgs;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.Bootstrapper;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IStatusMessageHandler;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionEngine;
import com.daldevex.fit.fcmobile.application.opm.ReadingsLoggedEventArgs;
import com.daldevex.fit.fcmobile.application.orca.IOrcaDevice;
import com.daldevex.fit.fcmobile.application.settings.FieldSeparator;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.application.setup.IFilenameProvider;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.ConsolidatedReportEventArgs;
import com.daldevex.fit.fcmobile.inspection.ErrorCode;
import com.daldevex.fit.fcmobile.inspection.InspectionReport;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.inspection.ReportLayout;
import com.daldevex.fit.fcmobile.microscopes.ButtonEventArgs;
import com.daldevex.fit.fcmobile.reporting.InspectionResultCollection;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.hacks.interop.fcm.IInterOp;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MultiFiberWorkflow extends TestWorkflow implements IMultiFiberWorkflow {

    /**
     * These loggers are static and are created only by the first constructor that finds Logger
     * null; every later instance reuses them.
     */
    protected static ILogger CommandLogger,Logger,PropertyLogger;
    public IEventHandlerEvent StartedOver;
    /**
     * Counts logged OPM readings while the OPM-with-report setting is on; GoToHomeState resets it
     * to zero.
     */
    protected int _opmReadingCount;
    /**
     * Set to true once DoGroupReport has written and disposed the report; GoToHomeState passes the
     * old value in the StartedOver event arguments and then clears it, so listeners learn whether
     * the finished session was saved.
     */
    protected boolean _reportSaved;
    /**
     * Results of the current session keyed by fiber index; GoToHomeState replaces it with the new
     * report's collection, and SetDataDirectoryImpl replaces it with a collection opened on the
     * chosen directory.
     */
    protected InspectionResultCollection _results;
    private EventHandlerTDelegate<ConsolidatedReportEventArgs> _reportProgressUpdated= new EventHandlerTDelegate<ConsolidatedReportEventArgs>();
    private EventHandlerDelegate _startedOver= new EventHandlerDelegate();
     private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent(); 
	 /**
	  * Handed to every ObservableProperty below, so each value change is routed through the
	  * NotifyPropertyChanged override that cross-updates dependent properties.
	  */
	 private IActionT<String> _updateProperty = new IActionT<String>()
	 		{
	 			@Override
	 			public void Invoke(String item) {
	 				 NotifyPropertyChanged(item);
	 			}
	 		};
    /**
     * Set by the three selection-change handlers before they execute NextFiber, and cleared at the
     * end of NextFiberImpl, so several changes arriving before the command runs request only one
     * advance.
     */
    private boolean _nextFiberCmdQueued = false;
    /**
     * When false, SetDataDirectoryImpl discards the previous directory's stored results before
     * switching to a different directory.
     */
    protected boolean _autoSaveState = true;

    /**
     * Used whenever SetConfiguration receives null.
     */
    protected DefaultMultiFiberTestConfig _defaultConfig;
    /**
     * Pending configuration; it becomes _configuration only in the home state or when
     * GoToHomeState or SetDataDirectoryImpl runs.
     */
    protected IMultiFiberTestConfiguration _nextConfig;
    protected IMultiFiberTestConfiguration _configuration;
    protected ObservableProperty<Integer> _currentTestCountProp;
    protected ObservableProperty<Integer> _curFiberIndexProp;
    protected ObservableProperty<CombinedInspectionResult> _curInspResultProp;
    protected ObservableProperty<Boolean> _curTestResultProp;
    protected ObservableProperty<String> _curTestNameProp;
    protected ObservableProperty<String> _curTestCommentsProp;
    protected CATActionCommandT<Integer> _goToFiberIndexCmd;
    protected CATActionCommandT<Integer> _clearInspectionResultCmd;
    protected CATActionCommand _startOverCmd;
    protected CATActionCommand _viewCurrentInspectionCmd;
    protected CATActionCommand _rejectFiberCmd;
    protected CATActionCommand _nextFiberCmd;
    protected IRaisableEvent _onPreviewSoftwareSetupClosedEvent;
    protected IRaisableEvent _onPreviewWindowClosedEvent;
    protected IRaisableEvent _onOPMReadingsLoggedEvent;
    private IRaisableEvent _onFirstWindowShownEvent;
    /**
     * Parent of the per-session cache directories; a sibling file named by appending ".current" to
     * this path records which cache directory is active.
     */
    protected File _wipDir;
    protected CATActionCommandT<String> _setDataDirectoryCmd;
    protected ObservableProperty<String> _dataDirectory;

    public MultiFiberWorkflow(IUnityContainer container, IMPCSelector mpcSelector, IInspectionEngine inspectionEngine, IUserInfo userInfo, IStatusMessageHandler statusMsgHandler, IApplicationStatus appStatus, IEventScope eventScope, IMessageBoxService msgBoxSvc, IToastService toastSvc, IInterOp interOp){
        super(container, mpcSelector, inspectionEngine, userInfo, statusMsgHandler, appStatus, msgBoxSvc, toastSvc, interOp);
		if (Logger == null) {
			LoggerFactory = _container.Resolve(ILoggerFactory.class);
			Logger = LoggerFactory.CreateLogger("TestWorkflow");
			PropertyLogger = LoggerFactory.CreateLogger("TestWorkflow.ObservableProperty");
			CommandLogger = LoggerFactory.CreateLogger("TestWorkflow.Command");
		}
		Logger.Debug("Begin constructing MultiFiberWorkflow...");

        // The same default object starts out as active, pending and fallback configuration.
        DefaultMultiFiberTestConfig defaultConfig = new DefaultMultiFiberTestConfig(container);
        _defaultConfig = defaultConfig;
        _nextConfig = defaultConfig;
        _configuration = defaultConfig;
        
        _currentTestCountProp = new ObservableProperty<Integer>(this, "TestedFiberCount", Integer.class,_updateProperty, PropertyLogger);
        // Starts at -1 so no fiber slot is selected until GoToHomeState or a resume sets a real
        // index.
        _curFiberIndexProp = new ObservableProperty<Integer>(this, "CurrentFiberIndex", Integer.class, _updateProperty, PropertyLogger, -1);
        _curInspResultProp = new ObservableProperty<CombinedInspectionResult>(this, "CurrentInspectionResult", CombinedInspectionResult.class, _updateProperty, PropertyLogger);
        _curTestResultProp = new ObservableProperty<Boolean>(this, "CurrentTestResult", Boolean.class, _updateProperty, PropertyLogger);
        _curTestNameProp = new ObservableProperty<String>(this, "CurrentTestName", String.class, _updateProperty, PropertyLogger);
        _curTestCommentsProp = new ObservableProperty<String>(this, "CurrentTestComments", String.class, _updateProperty, PropertyLogger);
        // Runs GoToFiberIndexImpl with whatever index is passed as the command parameter.
        _goToFiberIndexCmd = new CATActionCommandT<Integer>(this, "GoToNextFiber",new IActionT<Integer>() { public void Invoke(Integer item) {MultiFiberWorkflow.this.GoToFiberIndexImpl(item); } }, CommandLogger);
        _clearInspectionResultCmd = new CATActionCommandT<Integer>(this, "ClearInspectionResult",new IActionT<Integer>() { public void Invoke(Integer item) {MultiFiberWorkflow.this.ClearInspectionResultImpl(item); } }, CommandLogger);
        _startOverCmd = new CATActionCommand(this, "StartOver",new IAction() { public void Invoke() {MultiFiberWorkflow.this.GoToHomeState(); } }, CommandLogger);
        _viewCurrentInspectionCmd = new CATActionCommand(this, "ViewCurrentInspection",new IAction() { public void Invoke() {MultiFiberWorkflow.this.ViewCurrentInspectionImpl(); } }, CommandLogger);
        _rejectFiberCmd = new CATActionCommand(this, "RejectFiber",new IAction() { public void Invoke() {MultiFiberWorkflow.this.RejectFiberImpl(); } }, CommandLogger);
        _nextFiberCmd = new CATActionCommand(this, "NextFiber",new IAction() { public void Invoke() {MultiFiberWorkflow.this.NextFiberImpl(); } }, CommandLogger);
        // Each evaluator computes a can-execute value and is re-run when one of its trigger
        // properties changes, so its trigger list must name every property its function reads or
        // the command's enabled state goes stale.
        PropertyEvaluator<Boolean> startOverEvaluator = new PropertyEvaluator<Boolean>();
        		
			 
				startOverEvaluator.setEvaluateFunction(new IFuncT<Boolean>()
			 { 
				 public Boolean Invoke()
				 { 
					 // StartOver is only available once at least one fiber has been tested.
					 return MultiFiberWorkflow.this.getTestedFiberCount() > 0; 
				 }
			});
		
        
        startOverEvaluator. AddPropertyTrigger(this, "TestedFiberCount"); 
        _startOverCmd.ConfigureCanExecuteStrategy(startOverEvaluator); 
        PropertyEvaluator<Boolean> viewEvaluator = new PropertyEvaluator<Boolean>();
        		viewEvaluator.setEvaluateFunction( new IFuncT<Boolean>() { 
        			public Boolean Invoke()
        						{ 
        							// Viewing the current inspection is offered only while the
        							// inspected view is not already showing.
        							return !MultiFiberWorkflow.this.getIsInspected(); 
        						}
        					});
       
        
        viewEvaluator.AddPropertyTrigger(this, "IsInspected"); 
        _viewCurrentInspectionCmd.ConfigureCanExecuteStrategy(viewEvaluator); 
        PropertyEvaluator<Boolean> rejectEvaluator = new PropertyEvaluator<Boolean>();
		rejectEvaluator.setEvaluateFunction( new IFuncT<Boolean>() { 
			public Boolean Invoke()
						{ 
							// Rejecting needs a stored result and the inspected view.
							return MultiFiberWorkflow.this.getTestedFiberCount() > 0 && 
				                    MultiFiberWorkflow.this.getIsInspected(); 
						}
					});
        rejectEvaluator. AddPropertyTrigger(this, "TestedFiberCount"); 
        rejectEvaluator. AddPropertyTrigger(this, "IsInspected"); 
        _rejectFiberCmd.ConfigureCanExecuteStrategy(rejectEvaluator); 
        // Next fiber needs both an inspected state and a selection. Both are registered as
        // triggers.
        PropertyEvaluator<Boolean> nextEvaluator = new PropertyEvaluator<Boolean>();
        		nextEvaluator.setEvaluateFunction(
        			new IFuncT<Boolean>() { 
        				public Boolean Invoke()
        							{ 
        								return  MultiFiberWorkflow.this.getIsInspected() && MultiFiberWorkflow.this.getIsSelected(); 
        							}
        						} );
        
        nextEvaluator.AddPropertyTrigger(this, "IsSelected"); 
        nextEvaluator.AddPropertyTrigger(this, "IsInspected"); 
        _nextFiberCmd.ConfigureCanExecuteStrategy(nextEvaluator); 
        PropertyEvaluator<Boolean> saveEvaluator = new PropertyEvaluator<Boolean>();
        		saveEvaluator.setEvaluateFunction( 
        			new IFuncT<Boolean>() {
        				public Boolean Invoke()
        				{ 
        					// The null checks run left to right, so a missing document model,
        					// selected image or image data makes Save unavailable instead of
        					// throwing; the dotted trigger path re-runs this when the nested image
        					// changes.
        					return MultiFiberWorkflow.this.getIsInspected() ?
                            MultiFiberWorkflow.this.getInspectionDocumentModel() != null && 
                                    MultiFiberWorkflow.this.getInspectionDocumentModel().getSelectedImage() != null && 
                                    MultiFiberWorkflow.this.getInspectionDocumentModel().getSelectedImage().Image != null : false; }
        				});
        		
        saveEvaluator. AddPropertyTrigger(this, "IsInspected"); 
        saveEvaluator. AddPropertyTrigger(this, "InspectionDocumentModel.SelectedImage.Image"); 
        _saveCmd.ConfigureCanExecuteStrategy(saveEvaluator); 
        // The archive evaluator writes its result into this OR strategy's BaseValue through
        // AddTarget, and the strategy is added to, not swapped for, the archive command's
        // strategies, so it combines with those set up by the base class.
        CanExecuteStrategy canExec = new  CanExecuteStrategy(ChainingFunctions.OR);
        PropertyEvaluator<Boolean> archiveEvaluator = new PropertyEvaluator<Boolean>();
        		archiveEvaluator    .setEvaluateFunction(
        		new IFuncT<Boolean>(){ 
        			public Boolean Invoke()
        						{ 
        							return MultiFiberWorkflow.this.getTestedFiberCount() > 0; 
        						}
        					} ) ;
        archiveEvaluator.AddPropertyTrigger(this, "TestedFiberCount"); 
        archiveEvaluator.AddTarget(canExec, "BaseValue"); 
        _archiveCmd.AddCanExecuteStrategy(canExec); 
        // Evaluated once here so the archive command has a value before any watched property
        // changes.
        archiveEvaluator.Evaluate();
        // Capture is marked unsupported in this workflow.
        _captureCmd.getIsSupportedStrategy().setBaseValue(false);
        _msgBoxService = msgBoxSvc;
	    
        _onPreviewSoftwareSetupClosedEvent = eventScope.getRaisableEvent(EventIDs.Window.SoftwareSetupPreviewClosed);
        _onPreviewWindowClosedEvent = eventScope.getRaisableEvent(EventIDs.Window.PreviewWindowClosed);
        _onOPMReadingsLoggedEvent = eventScope.getRaisableEvent(EventIDs.Application.OPMReadingsLogged);
	    _onFirstWindowShownEvent = eventScope.getRaisableEvent(EventIDs.Application.FirstWindowShown);
	    
	    // Data window properties and commands
        _wipDir = new File(Folders.Downloads, "/JDSU/FiberChekMOBILE/Work-in-progress");
        _setDataDirectoryCmd = new CATActionCommandT<String>(this, "SetDataDirectory", new IActionT<String>() { public void Invoke(String item) {MultiFiberWorkflow.this.SetDataDirectoryImpl(item); }}, CommandLogger);
        _dataDirectory = new ObservableProperty<String>(this, "DataDirectory", String.class, _updateProperty, PropertyLogger);
    }

    public EventHandlerDelegate StartedOver() {
        return _startedOver;
    }

    @Override
    public PropertyChangedEvent PropertyChanged() {
        return _propertyChanged;
    }

    /**
     * Builds the next cache directory path as a year-month-day prefix plus underscore and a
     * three-digit counter; one is added to the month because Calendar months start at zero.
     * Directories with today's prefix are scanned and their suffixes parsed, non-numeric ones
     * being skipped by the catch. Example: suffixes 000 and 002 exist, so index ends at 2 and the
     * name ends in 003; with none, index stays -1 and the name ends in 000.
     */
    private String GetNextCacheDir() {
        Calendar now = Calendar.getInstance();
        String name = String.format(Locale.US, "%d-%02d-%02d_",  now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));

        int index = -1;
        // listFiles returns null when the folder is missing or unreadable, which is treated as an
        // empty folder.
        File[] dirs = _wipDir.listFiles();
        for(File dir : dirs != null ? dirs : new File[0]) {
            if(dir.isDirectory() && dir.getName().startsWith(name)) {
                try { 
                	Integer parsed = Integer.valueOf(dir.getName().substring(name.length())); 
                	index = Math.max(index, parsed); 
                } catch(Exception e) {}
            }
        }

        // %03d sets a minimum width only, so a counter past 999 is written with four digits.
        String indexStr = String.format(Locale.US, "%03d",  index + 1);
        return new File(_wipDir, name + indexStr).getPath();
    }

    /**
     * The base class notifies listeners first; property names are then compared ignoring case to
     * keep the related values consistent.
     */
    @Override
    protected void NotifyPropertyChanged(String propertyName) {
        super.NotifyPropertyChanged(propertyName);
        if(propertyName.equalsIgnoreCase("CurrentInspectionResult")) {
            // Keeps the base class's last result equal to the current one, so both always refer to
            // the fiber now shown.
            if(super.getLastInspectionResult() != getCurrentInspectionResult())
                super.setLastInspectionResult(getCurrentInspectionResult());
            if(getCurrentInspectionResult() != null) {
                // Setting the pass flag and comments here re-enters this method for
                // CurrentTestComments, which writes the same comments back into the result.
                setCurrentTestResult( getCurrentInspectionResult().CombinedEvaluation.PassesAll);
                setCurrentTestComments( getCurrentInspectionResult().Comments);
                getCurrentInspectionResult().FiberName = getCurrentTestName();
            } else {
                setCurrentTestResult( null);
                setCurrentTestComments( null);
            }
        } else if(propertyName.equalsIgnoreCase("CurrentTestComments")) {
            if(getCurrentInspectionResult() != null)
                getCurrentInspectionResult().Comments = getCurrentTestComments();
        } else if(propertyName.equalsIgnoreCase("CurrentTestName")) {
            if(getCurrentInspectionResult() != null)
                getCurrentInspectionResult().FiberName = getCurrentTestName();
            // The test name goes to the status bar only while IsSelected is true.
            if(getIsSelected())
                _statusMsgHandler.PostText(getCurrentTestName());
        } else if(propertyName.equalsIgnoreCase("IsSelected")) {
            if(!getIsSelected())
                setCurrentTestName("");
        } else if(propertyName.equalsIgnoreCase("IsLive")) {
        }
    }

    private InspectionResultCollection getInspectionResults() {
        return _results;
    }

    @Override
    public int getCurrentFiberIndex() {
	 	// The property stores a boxed Integer; the cast unboxes it.
	 	return (int)_curFiberIndexProp.getValue();
    }
	protected void setCurrentFiberIndex(int value)
	{
		_curFiberIndexProp.setValue(value);
	}

    @Override
     public int getTestedFiberCount()
    {
    	return _currentTestCountProp.getValue();
    }
	protected void setTestedFiberCount(int value)
	{
		_currentTestCountProp.setValue(value);
	}
	@Override
    public ICATCommandT<Integer> getGoToFiberIndex()
    {
    	return _goToFiberIndexCmd;
    }
	@Override
	public ICATCommandT<Integer> getClearInspectionResult()
    {
    	return _clearInspectionResultCmd;
    }
	@Override
	public ICATCommand getViewCurrentInspection()
    {
    	return _viewCurrentInspectionCmd;
    }
	@Override
	public boolean CanGoToFiberIndex(int index)
    {
        // With a fixed size, indices at or above that size are refused, e.g. size 12 accepts 0 to
        // 11; without a fixed size every index passes. The check has only an upper bound.
        return _configuration.getFixedSize() != null ? index < _configuration.getFixedSize().getValue() : true;
    }
	@Override
	public CombinedInspectionResult getCurrentInspectionResult()
    {
    	return _curInspResultProp.getValue();
    }
	protected void setCurrentInspectionResult(CombinedInspectionResult value)
	{
		_curInspResultProp.setValue(value);
	}
	@Override
	public Boolean getCurrentTestResult()
    {
    	return _curTestResultProp.getValue();
    }
	protected void setCurrentTestResult(Boolean value)
	{
		_curTestResultProp.setValue(value);
	}
	@Override
	public String getCurrentTestName()
    {
    	return _curTestNameProp.getValue();
    }
	protected void setCurrentTestName(String value)
	{
		_curTestNameProp.setValue(value);
	}
	@Override
	public String getCurrentTestComments()
    {
    	return _curTestCommentsProp.getValue();
    }
    @Override
    public void setCurrentTestComments(String value)
    {
    	_curTestCommentsProp.setValue(value);
    }
    @Override
    public IMultiFiberTestConfiguration getConfiguration()
    {
    	return _configuration;
    }
    @Override
    public void SetConfiguration(IMultiFiberTestConfiguration configuration)
    {
        // Comparison is by reference with the active configuration, so passing the active one
        // again leaves any different pending configuration in place.
        if(_configuration != configuration)
        {
            _nextConfig = configuration == null ? _defaultConfig : configuration;
            // Applied at once only in the home state, where the name of slot 0 is refreshed;
            // otherwise the change waits for the next reset or directory switch.
            if(getIsInHomeState())
            {
                _configuration = _nextConfig;
                setCurrentTestName( _configuration.GetTestName(0));
            }
        }
    }

    @Override
    public ICATCommand getStartOver()
    {
    	return _startOverCmd;
    }
    @Override
    public ICATCommand getRejectFiber()
    {
    	return _rejectFiberCmd;
    }
    @Override
    public ICATCommand getNextFiber()
    {
    	return _nextFiberCmd;
    }
    @Override
    public IEventHandlerTEvent<ConsolidatedReportEventArgs>  ReportProgressUpdated()
    {
    	return _reportProgressUpdated;
    }
 
    @Override
      public String getDataDirectory() {
        return _dataDirectory.getValue();
    }
    
    public ICATCommandT<String> getSetDataDirectory() {
        return _setDataDirectoryCmd;
    }

    protected void GoToFiberIndexImpl(int index) {
        // Moving to the index already shown does nothing.
        if(CanGoToFiberIndex(index) && index != getCurrentFiberIndex()) {
            // The result is set before the name, so NotifyPropertyChanged first stamps the old
            // name on it and then the new name when the name changes; the index is updated last.
            setCurrentInspectionResult( GetResult(index));
            setCurrentTestName( _configuration.GetTestName(index));
            setCurrentFiberIndex( index);
        }
    }

    private void ClearInspectionResultImpl(int fiberIndex) {
        // The count is re-read from the collection instead of decremented, so deleting an empty
        // slot leaves it correct.
        _results.Delete(fiberIndex);
        setTestedFiberCount( _results.getCount());
        // Clearing the shown fiber also clears its pass flag and comments through
        // NotifyPropertyChanged.
        if(fiberIndex == getCurrentFiberIndex())
            setCurrentInspectionResult( null);
    }

    /**
     * Switches only the view flags to show the current result; the result itself is not reloaded.
     */
    protected void ViewCurrentInspectionImpl() {
        setIsLive( false);
        setIsInspected( true);
        setIsInHomeState( false);
    }

    /**
     * Deletes the shown fiber's result and goes live so the same slot can be inspected again.
     */
    private void RejectFiberImpl() {
        ClearInspectionResultImpl(getCurrentFiberIndex());
        GoLiveImpl();
    }

    private void NextFiberImpl() {
        int next = getCurrentFiberIndex() + 1;
        // With a fixed size the index wraps: size 12 at index 11 gives 12 % 12 = 0. Without one it
        // keeps growing.
        if(_configuration.getFixedSize() != null)
            next %=  _configuration.getFixedSize().getValue();
        GoToFiberIndexImpl(next);
        // A slot with no stored result goes live for capture; a slot with a result stays on it.
        if(getCurrentInspectionResult() == null)
            GoLiveImpl();
        // Cleared after the move so later selection changes may queue another advance.
        _nextFiberCmdQueued = false;
    }

    protected String GetCurrentUILabel() {
        return new String(getCurrentTestName());
    }

    @Override
    protected void GoLiveImpl() {
        // Home state is kept only while no fiber has been tested; once any result exists, going
        // live leaves the home state.
        boolean inHomeState = true;
    	
		setIsInspected( false);
        // Video starts only when a microscope is selected; the flags are changed either way.
        if(_mpcSelector.getSelectedMicroscope() != null)
            _mpcSelector.getSelectedMicroscope().StartVideo();
        setIsLive( true);
        setIsInHomeState( getTestedFiberCount() != 0 ? false : inHomeState);
    }

    @Override
      protected void ArchiveImpl(String filePath, String comments) {
        // A null or empty path is replaced by a name from the container's IFilenameProvider.
        if(filePath == null || (filePath != null && filePath.equals(""))) {
            IFilenameProvider namer =  _container.Resolve(IFilenameProvider.class);
            filePath = namer.getFileName();
        }
        DoGroupReport(filePath);
        // After the report is written the StartOver command runs, so a new session follows each
        // archive.
        getStartOver().Execute();
    }
	@Override
	protected void OnInspectionSuccess(CombinedInspectionResult result)
    {
		// The comments typed before inspection are attached to the new result before it is stored.
		result.Comments = getCurrentTestComments();//should there be a new copy of the comments?
        // User info is kept in the result's persistent auxiliary data.
        result.AuxInfoPersistent.Set("UserInfo", _userInfo);
        setLastInspectionResult( result);
        setCurrentInspectionResult( result);
        setIsFrozen( false);
    	setIsLive( false);
        setIsInspected( true);
        setIsInHomeState( false);
        // The result is stored at the current index, replacing any earlier result there; the count
        // comes from the collection, so re-testing a slot does not raise it.
        _results.Set(getCurrentFiberIndex(), result);
    	setTestedFiberCount(_results.getCount());
    	
    	// Status message order: high-magnification core saturation failure first, then
    	// low-magnification, otherwise the test name.
    	if(getLastInspectionResult().HighMagResult != null && !getLastInspectionResult().HighMagResult.Evaluation.PassesCoreSaturation)
    	    _statusMsgHandler.PostMessage(ErrorCode.Inspection_HighMagCore.toLocalizedString());
    	else if(getLastInspectionResult().LowMagResult != null && !getLastInspectionResult().LowMagResult.Evaluation.PassesCoreSaturation)
    	    _statusMsgHandler.PostMessage(ErrorCode.Inspection_LowMagCore.toLocalizedString());
    	else
    	    _statusMsgHandler.PostText(getCurrentTestName()); //Successful operation
    }

    @Override
    public FCProImage getLastCapturedImage() {
        return null;
    }

    @Override
    public boolean getIsArchived() {
        return false;
    }

    @Override
    public boolean getIsFrozen() {
        return false;
    }

    /**
     * Order matters: the old report's cache is cleared, device info captured, a new cache
     * directory allocated and recorded in the .current file, a new report and result collection
     * built, the pending configuration applied, the properties reset to slot 0, and the
     * StartedOver event raised with the previous saved flag before it is cleared. On the first
     * call _report is null and the cache clear is skipped.
     */
    @Override
      public void GoToHomeState() {
        if(_report != null)
            _report.ClearResultCache();
        IPropertyMap curDeviceInfo = new PropertyMap();
        if(_mpcSelector.getSelectedMicroscope() != null)
            writeDeviceInfo(_mpcSelector.getSelectedMicroscope(), curDeviceInfo);
        String current = GetNextCacheDir();
        Utils.writeStringToFile(current, _wipDir.getPath() + ".current");
        _report = new InspectionReport(curDeviceInfo, current);
        _results = _report.InspectionResults;
        _configuration = _nextConfig;
        setCurrentInspectionResult( null);
        getTestedFiberCount();
    	setTestedFiberCount( 0);
        setCurrentTestName( _configuration.GetTestName(0));
        setCurrentFiberIndex( 0);
        GoLiveImpl();
        // GoLiveImpl already sets home state from a zero count; this sets it again explicitly
        // after going live.
        setIsInHomeState( true);
        _startedOver.Invoke(this, new EventArgsT(_reportSaved));
        _reportSaved = false;
        _opmReadingCount = 0;
        _dataDirectory.setValue (current);
    }
 
    /**
     * Resumes the directory named in the .current file when that file and the directory both
     * exist; otherwise, or if reading throws, a fresh session starts.
     */
    public void GoToLastSavedState() {
        String currentFilePath = _wipDir.getPath() + ".current";
        String currentWip = null;
        try {
            File currentFile = new File(currentFilePath);
            if(currentFile.exists()) {
                currentWip = Utils.readStringFromFile(currentFilePath);
                File dir = new File(currentWip);
                if(!dir.exists())
                    currentWip = null;
            }
        } catch(Exception e) {}
        if(currentWip != null)
            SetDataDirectoryImpl(currentWip, true);
        else
            GoToHomeState();
    }

    protected void SetDataDirectoryImpl(String cacheDir) {
        SetDataDirectoryImpl(cacheDir, false);
    }

    /**
     * The directory comparison is null-safe. With auto-save off and a different directory, the old
     * results are deleted and the old directory removed; File.delete only removes an empty
     * directory.
     */
    protected void SetDataDirectoryImpl(String cacheDir, boolean confirmResume) {
        boolean resumed = true;
    	
    	if(!_autoSaveState)
        {
            // ensure a new WIP save file contains only results produced during this
            // session if the auto-restore feature is turned off
            if(!(cacheDir == null ? _results.getCacheDirectory() == null : cacheDir.equals(_results.getCacheDirectory())))
            {
                _results.DeleteAll();
                try
                {
                    File dir = new File( _results.getCacheDirectory());
                    if(dir.exists())
                        dir.delete();
                }
                 catch(Exception e) {}
            }
        }
        
        // The new directory is recorded in .current before its results are loaded, so a later
        // GoToLastSavedState returns to it.
        Utils.writeStringToFile(cacheDir, _wipDir.getPath() + ".current");
        _results = new InspectionResultCollection(cacheDir);
        _report.InspectionResults = _results;
        _configuration = _nextConfig;
        setTestedFiberCount(_results.getCount());
        // An empty directory leads to GoToHomeState, which builds a fresh directory and report;
        // DataDirectory is then set to cacheDir afterwards.
        if(getTestedFiberCount() == 0) {
		    GoToHomeState();
            _dataDirectory.setValue ( cacheDir);
        } else {
            // Math.max keeps the base at 0 if the greatest index is negative.
            int highestIndex = Math.max(0, _results.getGreatestIndex());
            if(confirmResume)
                ConfirmResume( getTestedFiberCount(),  _configuration.GetTestName(highestIndex + 1));
            
            // Resumes at the slot after the highest stored one, clamped to the last fixed slot:
            // results 0 to 4 with size 12 give index 5; with size 5 they give min(4, 5) = 4,
            // showing the stored result.
            int currentFiberIndex = highestIndex + 1;
            if(_configuration.getFixedSize() != null)
                currentFiberIndex = Math.min(_configuration.getFixedSize().getValue() - 1, currentFiberIndex);
            setCurrentFiberIndex( currentFiberIndex);
            setLastInspectionResult( GetResult(getCurrentFiberIndex()));
            setCurrentInspectionResult( getLastInspectionResult());
            setCurrentTestName( _configuration.GetTestName(getCurrentFiberIndex()));
            setIsFrozen( false);
            // Goes live when the resumed slot is empty; otherwise shows its result as inspected,
            // since resumed is true.
            setIsLive( getCurrentInspectionResult() == null);
            setIsInspected( getIsLive() ? false : resumed);
            setIsInHomeState( false);
        _dataDirectory.setValue(cacheDir);
    	}
    }
    private void ConfirmResume() {
        ConfirmResume( getTestedFiberCount(),  getCurrentTestName());
    }

    private boolean ConfirmResume(int testedFiberCount, String currentTestName) {
        // resuming is always accepted
        boolean resume = true;
    	HashMap props = new HashMap();
        props.put("count", String.valueOf(testedFiberCount));
        props.put("resumed", resume ? "true" : "false");
        return resume;
    }

    /**
     * TryGet fills the Ref on success; on failure the index is deleted from the collection so
     * later lookups skip it, and null is returned. The tested count is not updated here.
     */
    private CombinedInspectionResult GetResult(int index) {
        Ref<CombinedInspectionResult> found = new Ref<CombinedInspectionResult>();
        boolean success = _results.TryGet(index, found);
        CombinedInspectionResult result;
        if(!success) {
            Logger.Warn("Failed to retreive CombinedInspectionResult at index {0} from disk, and therefore it was removed.", index);
            _results.Delete(index);
            result = null;
        } else
            result = found.item;
        return result;
    }

    private void reportingEngine_ProgressUpdated(Object sender, ConsolidatedReportEventArgs e) {
        // Re-raises report progress with this workflow as sender.
        _reportProgressUpdated.Invoke(this, e);
    }

    public void writeDeviceInfo(IOrcaDevice device, IPropertyMap dest) {
        // Underscores in the device type name become hyphens; the firmware version is formatted
        // with toString(4).
        dest.setString("DeviceModel", device. getDeviceType().toString().replace('_', '-'));
        dest.setString("DeviceSerialNo", device.getLabel());
        dest.setString("DeviceFirmwareVer", device.getFirmwareVersion().toString(4));
    }

    protected void DoGroupReport(String filePath) {
        CATEventArgs args = new CATEventArgs(this, EventIDs.Application.ReportStarted);
        // Any handler that marks ReportStarted as handled stops this method from writing the
        // report.
        _reportArchiveStartedEvent.RaiseEvent(args);
        if(!args.getHandled()) {
            try {
                // Busy status is pushed here and popped in finally, so it is restored even if
                // writing throws.
                _appStatus.pushIsBusy();
                IUserInfo userInfo = _container.Resolve(IUserInfo.class);
                _report.reportLayout = ReportLayout.Consolidated; //There will be only one group
                _report.UserInfos .add( userInfo);
                _report.CombinedInspectionResult = null;
                ReportFormat format= _reportingSettings.getFormat();
                // When the edition flag is on, through config or the constant, PDF reports are
                // written without details and without merging PDFs.
                if(FCMobileApp.getConfig().getBoolean(Bootstrapper.IS_ATT_EDITION_KEY, false)|| Bootstrapper .IS_ATT_EDITION)
                {
                	if( format == ReportFormat.PDF)
                	{
                        _report.setGenerateDetails(false);
                        _report.setMergePdfs(false);
                	}
                } 
                
                // Only a report with at least one result is written, but the report is disposed
                // and marked saved either way.
                if(_report.InspectionResults.getCount() > 0) {
                    FieldSeparator fieldSeparator = _reportingSettings.getFieldSeparator();
                    // the report checksum is taken from the first inspection result
                    String checksum = Utils.getReportChecksum(_report.InspectionResults.Get(0));
                    boolean saveSupportFiles = _reportingSettings.getSaveSupportFiles();
                    _report.WriteToDisk(filePath, format, fieldSeparator, checksum, saveSupportFiles);
                }
                _report.Dispose();
                _reportSaved = true;
            } finally {
                _appStatus.popIsBusy();
            }
        }
    }

    @Override
      protected void OnMicroscopeButtonPressed(CATEventArgsT<ButtonEventArgs> args) {
        // While active, every button event is marked handled and mapped by state.
        if(getIsActive()) {
            args.setHandled(true);
            boolean captureBtn = args.getPayload().getCaptureButtonPressed();
            boolean focusBtn = args.getPayload().getFocusButtonPressed();
            boolean magBtn = args.getPayload().getMagnificationButtonPressed();
            if(getIsLive()) {
                // Live: capture alone tests the fiber; focus blocks it.
                if(captureBtn && ! focusBtn)
                    TestFiberOnMicButtonPress();
            } else if( getIsFrozen()) {
                // Frozen: capture alone saves the image; focus alone or both buttons return to
                // live.
                if(captureBtn && !focusBtn)
                    getSaveImage().Execute(null);
                else if(focusBtn && !captureBtn)
                    getGoLive().Execute();
                else if(captureBtn && focusBtn)
                    getGoLive().Execute();
            } else if(getIsInspected()) {
                // Inspected: the magnification button alone toggles magnification; any press
                // involving capture or focus advances to the next fiber.
                if(!captureBtn && !focusBtn) {
                    if(magBtn)
                        getInspectionDocumentModel().getToggleMagnification().Execute();
                } else
                    getNextFiber().Execute();
            }
        }
    }

    protected void TestFiberOnMicButtonPress() {
        getTestFiber().Execute();
    }

    @Override
      protected void OnFiberInserted(CATEventArgs args) {
        // Acts only when active with a selected autofocus microscope whose run-on-insert setting
        // is on; then the event is marked handled.
        if(getIsActive() && _mpcSelector.getSelectedMicroscope() != null && _mpcSelector.getSelectedMicroscope().getSupportsAutoFocus() && _microscopeSettings.getAutoFocus().getRunOnInsert()) {
            args.setHandled(true);
            // When not live, NextFiber runs through ExecuteNow rather than Execute.
            if(!getIsLive())
                getNextFiber().ExecuteNow();
        }
    }

    @Override
      protected void OnSelectedMicChanged() {
        // A selection change while not live advances to the next fiber; the queued flag keeps
        // repeated changes to one request until NextFiberImpl clears it.
        if(!getIsLive() && !_nextFiberCmdQueued) {
            _nextFiberCmdQueued = true;
            _nextFiberCmd.Execute();
        }
    }

    @Override
      protected void OnSelectedCalChanged() {
        if(!getIsLive() && !_nextFiberCmdQueued) {
            _nextFiberCmdQueued = true;
            _nextFiberCmd.Execute();
        }
    }

    @Override
      protected void OnSelectedProfileChanged() {
        if(!getIsLive() && !_nextFiberCmdQueued) {
            _nextFiberCmdQueued = true;
            _nextFiberCmd.Execute();
        }
    }

	private void OnOPMReadingsLogged(CATEventArgsT<ReadingsLoggedEventArgs> e) {

        // Readings are counted only while OPM readings are linked with the report.
        if(_reportingSettings.getLinkOPMWithReport())
            _opmReadingCount++;
	}
}
