/*
 * Abstract base for importing from a device. It builds two commands, ImportAll and DeleteAll, that
 * call the subclass hooks ImportAllImpl and DeleteAllImpl. Each command marks the application busy
 * while it runs and logs any exception instead of throwing it. Both commands share one can-execute
 * evaluator that allows them only while AllCount is nonzero, and it is re-run when AllCount
 * changes. Subclasses supply Refresh and set the protected _numberOfItems. Of the IImportModel
 * members, only AllCount and DeleteAllDataAfterImport hold live values here.
 */
package com.daldevex.fit.fcmobile.application.devices;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.events.CATEventArgs;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

/// <summary>
/// Provides the functionality for importing data from a device.
/// </summary>
public abstract class DeviceImportSetup extends SetupGroup implements INotifyPropertyChanged, IImportModel
{
    /**
     * Used by the import command to raise ImportComplete; protected so subclasses can raise their
     * own events.
     */
    protected IEventScope _eventScope;

    /**
     * Busy counter that both commands push on entry and pop on exit.
     */
    protected IApplicationStatus _appStatus;

    protected IToastService _toastSvc;

    /// <summary>
    /// Property changed notification.
    /// </summary>
    protected IActionT<String> _notifyPropertyChanged;
    
    /// <summary>
    /// Observable property for deleting all data after import property.
    /// </summary>
    protected ObservableProperty<Boolean> _deleteAllAfterImport;
    /// <summary>
    /// Observable property for all count.
    /// </summary>
    protected ObservableProperty<Integer> _numberOfItems;

    /// <summary>
    /// Command to import all data.
    /// </summary>
    private CATActionCommand _importAllCommand;

    /// <summary>
    /// Command to delete all data.
    /// </summary>
    private CATActionCommand _deleteAllCommand;

    /// <summary>
    /// Initializes a new instance of DeviceImportSetup.
    /// </summary>
    /// <param name="device">The device.</param>
    /// <param name="eventScope">The event scope to use for all commands.</param>
    /// <param name="msgBoxSvc">The message box service.</param>
    /// <param name="loggerFactory">The logger factory.</param>
    /// <param name="toastSvc">The toast service.</param>
    /// <param name="appStatus">The application status service.</param>
    public DeviceImportSetup(IDevice device, IEventScope eventScope, IMessageBoxService msgBoxSvc, ILoggerFactory loggerFactory, IToastService toastSvc, IApplicationStatus appStatus)
    {
        super("Import", eventScope, loggerFactory, EventIDs.Window.DeviceSetupPreviewClosed, EventIDs.Window.DeviceSetupClosed);

        final ILogger importLogger = loggerFactory.CreateLogger("DeviceImport");
        
        _eventScope = eventScope;

        _appStatus = appStatus;
        
        _toastSvc = toastSvc;
        
        // Forwards a property name to the inherited NotifyPropertyChanged, so each
        // ObservableProperty below reports its changes as changes of this object.
        _notifyPropertyChanged = new IActionT<String>()
        {
            @Override
            public void  Invoke(String item)
            {
                NotifyPropertyChanged(item);
            }
        };

        // Starts false; get and set go through this property under the name
        // DeleteAllDataAfterImport.
        _deleteAllAfterImport = new ObservableProperty<Boolean>(this, "DeleteAllDataAfterImport", Boolean.class, _notifyPropertyChanged, importLogger, false);
        // The name AllCount must match the trigger registered below. Starting at 0 means both
        // commands begin unable to execute until a subclass sets a nonzero count.
        _numberOfItems = new ObservableProperty<Integer>(this, "AllCount", Integer.class, _notifyPropertyChanged, importLogger, 0);

        // Import all command.
        final ILogger importLogger1 = loggerFactory.CreateLogger("DeviceImport.ImportAll");
        _importAllCommand = new CATActionCommand(this, "ImportAll", new IAction()
        {
            @Override
            public void Invoke()
            {
                // Exceptions from ImportAllImpl are logged and not rethrown, so the caller of the
                // command never sees the failure.
                try
                {
                    // Pushed before the work and popped in finally, so each push is matched even
                    // when ImportAllImpl throws.
                    _appStatus.pushIsBusy();

                    ImportAllImpl();
                }
                
                catch (Exception ex) { importLogger1.Error("Exception while importing items", ex); }
                
                finally
                {
                    _appStatus.popIsBusy();

                    // Raised in finally after the busy pop, so ImportComplete fires after a failed
                    // import as well as a successful one.
                    CATEventArgs importComplete = new CATEventArgs(this, EventIDs.Application.ImportComplete);
                    _eventScope.getRaisableEvent(EventIDs.Application.ImportComplete).RaiseEvent(importComplete);
                }
            }
        }, importLogger1);

        // Delete all command.
        final ILogger deleteLogger = loggerFactory.CreateLogger("DeviceImport.DeleteAll");
        _deleteAllCommand = new CATActionCommand(this, "DeleteAll", new IAction()
                {
                    @Override
                    public void Invoke()
                    {
                        // Same busy and logging pattern as import, but no completion event is
                        // raised after a delete.
                        try
                        {            
                            _appStatus.pushIsBusy();

                            DeleteAllImpl();       
                        }
                        
                        catch (Exception ex) { deleteLogger.Error("Exception while deleting items", ex); }
                        
                        finally
                        {
                            _appStatus.popIsBusy();
                        }         
                    }
                }, deleteLogger);

        // Command can execute strategy.
        PropertyEvaluator<Boolean> config = new PropertyEvaluator<Boolean>();
        config.setEvaluateFunction(new IFuncT<Boolean>()
        {
            @Override
            public Boolean Invoke()
            {
                // With a count of 5 this yields true and enables both commands; with 0 it yields
                // false and disables them.
                if (_numberOfItems.getValue() == 0)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        });

        // Re-runs the evaluation whenever an AllCount change is reported through
        // NotifyPropertyChanged.
        config.AddPropertyTrigger(this, "AllCount");
        // Both commands get the same evaluator instance, so they are always enabled or disabled
        // together.
        _importAllCommand.ConfigureCanExecuteStrategy(config);
        _deleteAllCommand.ConfigureCanExecuteStrategy(config);
    }

    /// <summary>
    /// Imports all items from the device.
    /// </summary>
    protected abstract void ImportAllImpl();

    /// <summary>
    /// Deletes all items from the device.
    /// </summary>
    protected abstract void DeleteAllImpl();

    // Implementation of IImportModel
    
    @Override
    public boolean getHasInspectionReports() { return false; }
    /**
     * Category flags are fixed at false here; a subclass must override them to report per-category
     * data.
     */
    @Override
    public boolean getHasConsolidatedReports() { return false; }

    @Override
    public boolean getHasCapturedImages() { return false; }

    @Override
    public boolean getHasOPMMeasurements() { return false; }

    /**
     * Category counts and new counts are fixed at 0; only getAllCount reflects device data in this
     * class.
     */
    @Override
    public int getInspectionReportsCount() { return 0; }

    @Override
    public int getConsolidatedReportsCount() { return 0; }

    @Override
    public int getCapturedImagesCount() { return 0; }

    @Override
    public int getOPMMeasurementCount() { return 0; }

    @Override
    public int getNewInspectionReportsCount() { return 0; }

    @Override
    public int getNewConsolidatedReportsCount() { return 0; }

    @Override
    public int getNewCapturedImagesCount() { return 0; }

    @Override
    public int getNewOPMMeasurementCount() { return 0; }

    /**
     * Reads the same property the can-execute evaluator checks, so this value and the commands'
     * enabled state agree.
     */
    @Override
    public int getAllCount() { return _numberOfItems.getValue(); }

    @Override
    public boolean getDeleteAllDataAfterImport() { return _deleteAllAfterImport.getValue(); }
    /**
     * Writes straight through to the observable property, which is why CommitChanges has nothing
     * to do.
     */
    @Override
    public void setDeleteAllDataAfterImport(boolean value) { _deleteAllAfterImport.setValue(value); }

    /**
     * Nothing to commit; DeleteAllDataAfterImport is written straight to its property by the setter.
     */
    @Override
    public void CommitChanges() {  }

    /**
     * Returns the same command instance on every call, built once in the constructor.
     */
    @Override
    public ICATCommand getImportAll() { return _importAllCommand; }
    @Override
    public ICATCommand getDeleteAll() { return _deleteAllCommand; }
    /**
     * Redeclared abstract so every device subclass must supply it. Updating _numberOfItems there
     * changes AllCount and, through the trigger on it, the commands' enabled state.
     */
    @Override
    public abstract void Refresh();
}
