/*
 * Chooses between a capture workflow and a test workflow from the capture-button setting and the
 * selected microscope, and exposes the choice as an observable SelectedWorkflow property. The
 * constructor resolves its collaborators from the container, subscribes to microscope-selection
 * changes and to the setup-closed event, and then makes the first selection. Each workflow is
 * resolved lazily on first need, hooked so that entering its home state re-runs the selection, and
 * added to the available list. A change of selection is handled on the executor thread, where the
 * old workflow is deactivated and the new one is activated and sent to its home state.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.ICATEventHandlerT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.SubscriptionHandle;
import com.daldevex.fit.applications.setup.SetupClosedEventArgs;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.FCMExecutor;
import com.daldevex.fit.fcmobile.application.IStatusMessageHandler;
import com.daldevex.fit.fcmobile.application.settings.ButtonBehavior;
import com.daldevex.fit.fcmobile.application.settings.IMicroscope;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.setup.MicroscopeSetup;
import com.daldevex.fit.fcmobile.application.setup.ReportOptionsSetup;
import com.daldevex.fit.fcmobile.application.workflow.CaptureWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.ICaptureWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.IInspectionWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.ITestWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.TestWorkflow;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.ArrayList;

public class InspectionWorkflowManager implements IInspectionWorkflowManager, INotifyPropertyChanged
{
    /**
     * Raised through NotifyPropertyChanged, which the SelectedWorkflow property calls back into
     * through the action built in the constructor.
     */
    private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
    private IUnityContainer _container;

    private IMicroscopeDeviceManager _micSelector;
    private IMicroscope _microscopeSWSettings;
    private IReporting _reportingSWSettings;

    /**
     * Both stay null until getCaptureWF or getTestWF first resolves them, so each workflow is
     * hooked up and listed at most once.
     */
    private ICaptureWorkflow _captureWF;
    private ITestWorkflow _testWF;

    /**
     * Setting this raises the property's own PropertyChanged, and that event drives
     * OnSelectedWorkflowChanged.
     */
    private ObservableProperty<IInspectionWorkflow> _selectedWorflowProp;
    /**
     * Filled only by the hookup methods, so it holds just the workflows resolved so far, with at
     * most one of each kind.
     */
    private ObservableCollection<IInspectionWorkflow> _availableWorkflows;
    private ReadOnlyObservableCollection<IInspectionWorkflow> _roAvailableWorkflows;

    /**
     * Holds the setup-closed subscription handle for as long as this manager lives.
     */
    private ArrayList<Object> _keepAliveRefs;
    private IStatusMessageHandler _statusMsgHandler;

    /**
     * Static and shared by all instances; only the first constructor call creates them, from that
     * caller's container.
     */
    private static ILogger Logger;
    private static ILogger PropertyLogger;


    public InspectionWorkflowManager(IUnityContainer container, IStatusMessageHandler statusMsgHandler)
    {
        if (Logger == null)
        {
            Logger = container.Resolve(ILoggerFactory.class).CreateLogger("InspectionWorkflowManager");
            PropertyLogger = container.Resolve(ILoggerFactory.class).CreateLogger("InspectionWorkflowManager.Property");
        }

        this._container = container;

        // Microscope and SW Settings
        this._micSelector = container.Resolve(IMicroscopeDeviceManager.class);
        // The anonymous handler passes itself as the sender, not the device manager;
        // micSelector_PropertyChanged ignores the sender.
        this._micSelector.PropertyChanged().AddHandler(new IPropertyChangedEventHandler(){
            public void Invoke(Object sender, PropertyChangedEventArgs e) { InspectionWorkflowManager.this.micSelector_PropertyChanged(this, e); }}) ;

        this._microscopeSWSettings = container.Resolve(IMicroscope.class);
        this._reportingSWSettings = container.Resolve(IReporting.class);

        IActionT<String> _notifyPropertyChanged = new IActionT<String>(){
            public void Invoke(String item) { NotifyPropertyChanged(item); }} ;

        this._selectedWorflowProp = new ObservableProperty<IInspectionWorkflow>(this,
                "SelectedWorkflow",
                IInspectionWorkflow.class,
                _notifyPropertyChanged, PropertyLogger);

        // Workflow selection changes are handled on the executor thread
        this._selectedWorflowProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
            public void Invoke(Object sender, PropertyChangedEventArgs e) {
                // On the executor thread the change is handled at once. From any other thread it
                // is posted, so workflow activation always runs on the executor thread.
                if (FCMExecutor.isSameThread()) {
                    OnSelectedWorkflowChanged(sender, e);
                } else {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            OnSelectedWorkflowChanged(sender, e);
                        }
                    };
                    FCMExecutor.post(r);
                }
            }});

        this._availableWorkflows = new ObservableCollection<IInspectionWorkflow>();
        // Callers get a read-only view over the same backing list, so workflows added later show
        // through it.
        this._roAvailableWorkflows = new ReadOnlyObservableCollection<IInspectionWorkflow>(this._availableWorkflows);

        IEventScope eventScope = this._container.Resolve(IEventScope.class);
        SubscriptionHandle setupClosedHandle = eventScope.getEvent(EventIDs.Window.SoftwareSetupClosed)
                .AddHandler(new ICATEventHandlerT<SetupClosedEventArgs>() {
                    public void Invoke(CATEventArgsT<SetupClosedEventArgs> args) { OnSoftwareSetupClosed(args.getPayload()); }}, SetupClosedEventArgs.class);

        this._keepAliveRefs = new ArrayList<Object>();
        // Keeping the handle here ties the subscription to this manager's lifetime.
        this._keepAliveRefs.add(setupClosedHandle);


        this._statusMsgHandler = statusMsgHandler;
        // This must run last because it reads the settings, the selected-workflow property and the
        // available list set up above. It resolves the first workflow and assigns it, which
        // triggers that workflow's activation.
        UpdateSelectedWorkflow();

    }

    public IPropertyChangedEvent PropertyChanged()
    {
        return this._propertyChanged;
    }

    private void NotifyPropertyChanged(String propertyName)
    {
        if (this._propertyChanged != null)
        {
            this._propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
        }
    }


    private void micSelector_PropertyChanged(Object sender, PropertyChangedEventArgs e)
    {
        // Only SelectedMicroscope changes can alter the choice, and the name is matched ignoring
        // case.
        if (e.getPropertyName().equalsIgnoreCase("SelectedMicroscope"))
        {
            UpdateSelectedWorkflow();
        }

    }

    private void OnSoftwareSetupClosed(SetupClosedEventArgs args)
    {
        // Note: When closing the Setup UI, the selected workflow is only
        //       re-evaluated if the changes were committed.
        if (args.getCommitChanges())
        {
            // Setups other than the microscope and report options cannot affect the choice, so
            // they are ignored even when committed.
            if (args.getSource() instanceof MicroscopeSetup ||
                    args.getSource() instanceof ReportOptionsSetup )
            {
                UpdateSelectedWorkflow();
            }
        }

    }

    public IInspectionWorkflow getSelectedWorkflow()
    {
        // Make sure the WF matches the mode.
        this.UpdateSelectedWorkflow();

        return this._selectedWorflowProp.getValue();
    }

    protected void setSelectedWorkflow(IInspectionWorkflow value)
    {
        this._selectedWorflowProp.setValue(value);
    }

    public ReadOnlyObservableCollection<IInspectionWorkflow> getAvailableWorkflows()
    {
        return this._roAvailableWorkflows;
    }

    /**
     * The rule picks Capture when the button behavior is Freeze, or when a microscope is selected
     * and its pass/fail is disabled; otherwise it picks Test. For example, behavior not Freeze
     * with no microscope selected gives Test, and a Freeze behavior gives Capture whatever
     * microscope is selected.
     */
    private void UpdateSelectedWorkflow()
    {
        Logger.Debug("");

        if (this._microscopeSWSettings.getCaptureButtonBehavior() == ButtonBehavior.Freeze ||
                (this._micSelector.getSelectedMicroscope() != null &&
                        !this._micSelector.getSelectedMicroscope().getIsPassFailEnabled()))
        {
            // On first use this resolves the capture workflow, and in doing so adds it to the
            // available list.
            this.setSelectedWorkflow(this.getCaptureWF());
        }
        else
        {
            this.setSelectedWorkflow(this.getTestWF());
        }

    }

    private ICaptureWorkflow getCaptureWF()
    {
        // The workflow is resolved lazily, so a mode that is never selected never creates its
        // workflow.
        if (this._captureWF == null)
        {
            this._captureWF = this._container.Resolve(ICaptureWorkflow.class);
            HookupCaptureWF(_captureWF);
        }

        return this._captureWF;
    }

    private ITestWorkflow getTestWF()
    {
        if (this._testWF == null)
        {
            this._testWF = this._container.Resolve(ITestWorkflow.class);
            HookupTestWF(_testWF);
        }

        return this._testWF;
    }

    /**
     * The field is set again here, even though the caller already set it.
     */
    private void HookupCaptureWF(ICaptureWorkflow captureWF)
    {
        this._captureWF = captureWF;

        // Each return to the home state re-checks the settings, so a workflow can be swapped out
        // once it is back home.
        this._captureWF.EnteredHomeState().AddHandler(new IEventHandler(){
            public void Invoke(Object sender, EventArgs e) {InspectionWorkflowManager.this.UpdateSelectedWorkflow(); }}) ;

        // Set the workflow manager on the concrete capture workflow, not through the interface
        if (this._captureWF instanceof CaptureWorkflow)
        {
            ((CaptureWorkflow)this._captureWF).setWorkflowManager(this);
        }

        // The workflow joins the list only when it is first resolved, so the list's order follows
        // the order of first use.
        this._availableWorkflows.add(_captureWF);

    }

    private void HookupTestWF(ITestWorkflow testWF)
    {
        this._testWF = testWF;

        // Works the same as the capture hookup: returning home re-evaluates the selection.
        this._testWF.EnteredHomeState().AddHandler(new IEventHandler(){
            public void Invoke(Object sender, EventArgs e) { InspectionWorkflowManager.this.UpdateSelectedWorkflow(); }});

        // Set the workflow manager on the concrete test workflow, not through the interface
        if (this._testWF instanceof TestWorkflow)
        {
            ((TestWorkflow)this._testWF).setWorkflowManager(this);
        }

        this._availableWorkflows.add(_testWF); 
    }


    private void OnSelectedWorkflowChanged(Object sender, PropertyChangedEventArgs e)
    {
        // The old and new values come only from the typed args; if the cast yields null, neither
        // workflow is touched.
        PropertyChangedEventArgsT<?> args = Utils.as(e, PropertyChangedEventArgsT.class);
        if (args != null)
        {
            // The old workflow is deselected (for capture) and deactivated before the new one is
            // activated.
            if (args.getOldValue() != null && args.getOldValue() instanceof IInspectionWorkflow )
            {
                if(args.getOldValue() instanceof CaptureWorkflow)
                {
                    CaptureWorkflow captureWorkflow = (CaptureWorkflow) args.getOldValue();
                    captureWorkflow.setIsSelected(false);
               }

                ((IInspectionWorkflow)args.getOldValue()).setIsActive(false);
            }

            if (args.getNewValue() != null && args.getNewValue() instanceof IInspectionWorkflow)
            {
                if(args.getNewValue() instanceof CaptureWorkflow)
                {
                    CaptureWorkflow captureWorkflow = (CaptureWorkflow) args.getNewValue();
                    captureWorkflow.setIsSelected(true);
                }

                ((IInspectionWorkflow)args.getNewValue()).setIsActive(true);
                ((IInspectionWorkflow)args.getNewValue()).GoToHomeState();
            }
        }

    }

    
}
