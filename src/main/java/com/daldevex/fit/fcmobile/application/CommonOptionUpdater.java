/*
 * Base for option update operations, built the same way as the firmware updater. The constructor
 * wraps updateOptionImpl in a command named UpdateOption, exposed by getUpdateOption. Progress
 * strings passed to RaiseStatusUpdate go through the _updateStatus callback into
 * NotifyPropertyChanged, which raises this class's property-changed event with the string as the
 * property name. Whether the option changed is held in a flag that starts false and is set by
 * subclasses through setOptionUpdated.
 */
package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

/** 
 Common updator that accepts string notification updates
*/
public abstract class CommonOptionUpdater implements INotifyPropertyChanged {
    /**
     * Initialised at declaration, so the event exists before the constructor body runs and a
     * status can be raised as soon as the object exists.
     */
    protected PropertyChangedEvent _propChangedEvent = new PropertyChangedEvent();
    private boolean _optionUpdated;
    /**
     * Public so callers can reuse or replace it; each string it receives becomes the property name
     * of a change notification.
     */
    public IActionT<String> _updateStatus = new IActionT<String>()
    {
        public void Invoke(String item) {
            CommonOptionUpdater.this.NotifyPropertyChanged(item);
        }
    };

    /** 
     Common logic for all option updater classes
    */
    protected CommonOptionUpdater(IMessageBoxService msgBoxSvc, IApplicationStatus appStatus, ILoggerFactory loggerFactory) {

        /** 
         Update option command implementation.
        
        */
        _updateOptionCmd = new CATActionCommand(this,
                                                "UpdateOption",
                                                new IAction() {
            public void Invoke() {
                // The command ignores the boolean that updateOptionImpl returns; subclasses report
                // the outcome with setOptionUpdated.
                CommonOptionUpdater.this.updateOptionImpl();
            }},
                                                loggerFactory.CreateLogger("OptionUpdate.Command"));
        _msgBoxSvc = msgBoxSvc;
        _appStatus = appStatus;
        // Logger for this instance, separate from the command's logger, which uses the fixed name
        // OptionUpdate.Command.
        _logger = loggerFactory.CreateLogger(this);
    }

    protected CATActionCommand _updateOptionCmd;
    public ICATCommand getUpdateOption() {
        return _updateOptionCmd;
    }

    /** 
     Update the option
    */
    protected abstract boolean updateOptionImpl();

    protected IMessageBoxService _msgBoxSvc;
    protected IApplicationStatus _appStatus;
    protected ILogger _logger;

    /** 
     Result from the option update operation
    
    */
    public boolean getOptionUpdated()
    {
        // False until a subclass calls setOptionUpdated.
        return _optionUpdated;
    }
    protected void setOptionUpdated(boolean value)
    {
        _optionUpdated = value;
    }

    /**
     * Goes through _updateStatus rather than calling NotifyPropertyChanged directly, so a replaced
     * callback changes where status text goes.
     */
    protected void RaiseStatusUpdate(String value) {
        _updateStatus.Invoke(value);
    }

    protected void NotifyPropertyChanged(String propertyName) {
        _propChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
    }
}
