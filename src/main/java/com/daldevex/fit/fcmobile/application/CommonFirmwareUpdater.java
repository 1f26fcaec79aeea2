/*
 * Base for firmware update operations. The constructor wraps the subclass's UpdateFirmwareImpl in
 * a command named UpdateFirmware, exposed by getUpdateFirmware, so running that command is what
 * starts an update. Subclasses report progress with RaiseStatusUpdate, which goes through the
 * _updateStatus callback into NotifyPropertyChanged and raises a property-changed event whose
 * property name is the status string. The outcome is stored with setUpdateResult and read with
 * getUpdateResult, which returns null until a subclass sets it.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.FirmwareResult;

/** 
 Common updator that accepts string notification updates
*/
public abstract class CommonFirmwareUpdater
{
    private FirmwareResult _updateResult;
    /**
     * Public callback that other objects can use to push a status string; each string is passed on
     * unchanged as the property name of a change notification.
     */
    public IActionT<String> _updateStatus = new IActionT<String>()
    {
        public void Invoke(String item) {
            CommonFirmwareUpdater.this.NotifyPropertyChanged(item);
        }
    };

    /** 
     Common logic for all firmware updater classes
    */
    protected CommonFirmwareUpdater(IEventScope eventScope, IMessageBoxService msgBoxSvc, IApplicationStatus appStatus, ILoggerFactory loggerFactory)
    {

        /** 
         Update firmware command implementation.
        
        */
        _updateFirmwareCmd = new CATActionCommand(this,
                                                "UpdateFirmware",
                                                new IAction() {
            // Runs the abstract UpdateFirmwareImpl; this wrapper discards its boolean result, so
            // subclasses must record the outcome with setUpdateResult.
            public void Invoke() {
                CommonFirmwareUpdater.this.UpdateFirmwareImpl();
            }},
                                                loggerFactory.CreateLogger("FirmwareUpdate.Command"));
        _msgBoxSvc = msgBoxSvc;
        _appStatus = appStatus;
        // Logger for this instance, separate from the command's logger, which uses the fixed name
        // FirmwareUpdate.Command.
        _logger = loggerFactory.CreateLogger(this);
        // Created in the constructor rather than at declaration; NotifyPropertyChanged
        // dereferences it, so it must exist before any status update is raised.
        _propChangedEvent = new PropertyChangedEvent();
    }

    protected CATActionCommand _updateFirmwareCmd;
    public ICATCommand getUpdateFirmware()
    {
        return _updateFirmwareCmd;
    }

    /** 
     Update the firmware
    */
    protected abstract boolean UpdateFirmwareImpl();

    /** 
     Cancel the currently running firmware update
    
    */
    public abstract void CancelUpdate();

    protected IMessageBoxService _msgBoxSvc;
    protected IApplicationStatus _appStatus;
    protected ILogger _logger;
    protected PropertyChangedEvent _propChangedEvent;

    /** 
     Result from the firmware update operation
    
    */
    public FirmwareResult getUpdateResult()
    {
        // Null until a subclass calls setUpdateResult.
        return _updateResult;
    }
    protected void setUpdateResult(FirmwareResult value)
    {
        _updateResult = value;
    }

    /**
     * Routes through the public _updateStatus field rather than calling NotifyPropertyChanged
     * directly, so replacing that field changes where status text goes.
     */
    protected void RaiseStatusUpdate(String value)
    {
        _updateStatus.Invoke(value);
    }

    /**
     * The property name is the raw status text, so listeners receive a message string rather than
     * a member name.
     */
    protected void NotifyPropertyChanged(String propertyName) {
        _propChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
    }
}
