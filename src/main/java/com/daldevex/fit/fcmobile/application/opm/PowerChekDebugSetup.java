/*
 * Exposes debug commands that switch a PowerChek's auto power-off and Bluetooth settings, as a
 * setup group titled "PowerChek Debug" that the base class ties to the device-setup preview and
 * closed window events. Two toggle commands send the opposite of a locally cached Boolean to the
 * device's setter commands and then flip that cache. Four fixed commands send a set value and
 * never touch the cache. Both caches start false and are never read back from the device, so they
 * reflect only toggles made through this object.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

public class PowerChekDebugSetup extends SetupGroup
{
    /**
     * The device being reconfigured.
     */
    private IPowerChekDevice _pckDevice;

    /**
     * Callback handed to both observable properties, so a change to either one is raised as a
     * property change on this setup group.
     */
    protected IActionT<String> _notifyPropertyChanged;
    /**
     * Cached view of the device's auto power-off disabled state; only ToggleAutoPowerOffImpl
     * changes it after construction.
     */
    protected ObservableProperty<Boolean> _isAutoPowerOffDisabled;
    /**
     * Cached Bluetooth state; only ToggleBluetoothImpl changes it after construction.
     */
    protected ObservableProperty<Boolean> _isBluetoothEnabled;

    private CATActionCommand _toggleAutoPowerOffCmd;

    private CATActionCommand _toggleBluetoothCmd;

    private CATActionCommand _enableAutoPowerOff3Command;

    private CATActionCommand _disableAutoPowerOff3Command;

    private CATActionCommand _enableBluetooth3Command;

    private CATActionCommand _disableBluetooth3Command;

    private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();

    private static ILogger _Logger;
    /**
     * These loggers are static but are assigned on every constructor run, so the most recently
     * built instance sets the loggers that every instance uses.
     */
    private static ILogger _PropertyLogger;
    private static ILogger _CommandLogger;

    /**
     * Constructor for PowerChekDebugSetup.
     * 
     * @param device
     *            The PowerChek device being configured.
     */
    public PowerChekDebugSetup(IPowerChekDevice device, IEventScope eventScope,
        IMessageBoxService msgBoxSvc, ILoggerFactory loggerFactory)
    {
        // The base class receives the group title and the two window event IDs that this group is
        // registered for.
        super("PowerChek Debug", eventScope, loggerFactory,
            EventIDs.Window.DeviceSetupPreviewClosed,
            EventIDs.Window.DeviceSetupClosed);

        _pckDevice = device;

        // Routes ObservableProperty notifications back through this instance's
        // NotifyPropertyChanged override.
        _notifyPropertyChanged = new IActionT<String>()
        {
            @Override
            public void Invoke(String item)
            {
                PowerChekDebugSetup.this.NotifyPropertyChanged(item);
            };

        };

        _PropertyLogger = loggerFactory
            .CreateLogger("PowerChekDebug.ObservableProperty");
        _CommandLogger = loggerFactory
            .CreateLogger("PowerChekDebug.Command");

        // Built after the loggers are assigned, because both properties take _PropertyLogger and
        // would otherwise get the previous instance's logger or null.
        _isAutoPowerOffDisabled = new ObservableProperty<Boolean>(
            this, "IsAutoPowerOffDisabled", Boolean.class,
            _notifyPropertyChanged,
            _PropertyLogger, false);

        _isBluetoothEnabled = new ObservableProperty<Boolean>(
            this, "IsBluetoothEnabled", Boolean.class, _notifyPropertyChanged,
            _PropertyLogger, false);

        // Each command wraps a private Impl method. The two toggles share _CommandLogger, while
        // each fixed command below gets its own named logger.
        _toggleAutoPowerOffCmd = new CATActionCommand(this,
            "ToggleAutoPowerOff", new IAction()
            {
                @Override
                public void Invoke()
                {
                    PowerChekDebugSetup.this.ToggleAutoPowerOffImpl();
                }
            }, _CommandLogger);

        _toggleBluetoothCmd = new CATActionCommand(this,
            "ToggleBluetooth", new IAction()
            {
                @Override
                public void Invoke()
                {
                    PowerChekDebugSetup.this.ToggleBluetoothImpl();
                }
            }, _CommandLogger);

        // The four fixed commands send a constant to the device's setter commands and leave the
        // cached properties as they are, so a later toggle still acts on the old cached value.
        final ILogger enableAutoPowerOff3Logger = loggerFactory.CreateLogger("DeviceImport.EnableAutoPowerOff3");
        _enableAutoPowerOff3Command = new CATActionCommand(this,
             "EnableAutoPowerOff3", new IAction()
             {
                 @Override
				public void Invoke()
                 {
                     PowerChekDebugSetup.this.EnableAutoPowerOff3Impl();
                 }
             }, enableAutoPowerOff3Logger);

        final ILogger disableAutoPowerOff3Logger = loggerFactory.CreateLogger("DeviceImport.DisableAutoPowerOff3");
        _disableAutoPowerOff3Command = new CATActionCommand(this,
            "DisableAutoPowerOff3", new IAction()
            {
                @Override
				public void Invoke()
                {
                    PowerChekDebugSetup.this.DisableAutoPowerOff3Impl();
                }
            }, disableAutoPowerOff3Logger);

        final ILogger enableBluetooth3Logger = loggerFactory.CreateLogger("DeviceImport.EnableBluetooth3");
        _enableBluetooth3Command = new CATActionCommand(this,
            "EnableBluetooth3", new IAction()
            {
                @Override
				public void Invoke()
                {
                    PowerChekDebugSetup.this.EnableBluetooth3Impl();
                }
            }, enableBluetooth3Logger);

        final ILogger disableBluetooth3Logger = loggerFactory.CreateLogger("DeviceImport.DisableBluetooth3");
        _disableBluetooth3Command = new CATActionCommand(this,
            "DisableBluetooth3", new IAction()
            {
                @Override
				public void Invoke()
                {
                    PowerChekDebugSetup.this.DisableBluetooth3Impl();
                }
            }, disableBluetooth3Logger);
    }

    /**
     * Notifies the listeners of a property change. Used when properties are
     * updated in the device.
     * 
     * @param propertyName
     *            The name of the property that has changed.
     */
    @Override
	protected void NotifyPropertyChanged(String propertyName)
    {
        // Raises the event with this group as sender, using the name passed by an observable
        // property or a caller.
        _propChangedEvent.Invoke(this, new PropertyChangedEventArgs(
            propertyName));

    }

    private void EnableAutoPowerOff3Impl()
    {
        // Sending false clears the device's auto power-off disabled flag, which turns auto
        // power-off back on.
        _pckDevice.getSetAutoPowerOffDisabled().ExecuteNow(false);
    }

    private void DisableAutoPowerOff3Impl()
    {
        _pckDevice.getSetAutoPowerOffDisabled().ExecuteNow(true);
    }

    private void EnableBluetooth3Impl()
    {
        _pckDevice.getSetBluetoothEnabled().ExecuteNow(true);
    }

    private void DisableBluetooth3Impl()
    {
        _pckDevice.getSetBluetoothEnabled().ExecuteNow(false);
    }

    public boolean getIsAutoPowerOffDisabled()
    {
        // Returns the cached value, not a value read from the device.
        return _isAutoPowerOffDisabled.getValue();
    }

    public boolean getIsBluetoothEnabled()
    {
        return _isBluetoothEnabled.getValue();
    }

    public ICATCommand getToggleAutoPowerOff()
    {
        return _toggleAutoPowerOffCmd;
    }

    private void ToggleAutoPowerOffImpl()
    {
        // With the starting cache of false, the first toggle sends true (auto power-off disabled)
        // and the cache becomes true; the next toggle sends false.
        if (_isAutoPowerOffDisabled.getValue() == true)
        {
            _pckDevice.getSetAutoPowerOffDisabled().ExecuteNow(false);
        } else
        {
            _pckDevice.getSetAutoPowerOffDisabled().ExecuteNow(true);
        }

        // The cache flips once ExecuteNow has been called, whatever the device did with the
        // request.
        _isAutoPowerOffDisabled.setValue(!_isAutoPowerOffDisabled.getValue());
    }

    public ICATCommand getToggleBluetooth()
    {
        return _toggleBluetoothCmd;
    }

    /**
     * Sends the opposite of _isBluetoothEnabled through Execute rather than ExecuteNow, then flips
     * the cache as ToggleAutoPowerOffImpl does.
     */
    private void ToggleBluetoothImpl()
    {
        // Starting from false, the first toggle sends true to enable Bluetooth.
        if (_isBluetoothEnabled.getValue() == true)
        {
            _pckDevice.getSetBluetoothEnabled().Execute(false);
        } else
        {
            _pckDevice.getSetBluetoothEnabled().Execute(true);
        }

        _isBluetoothEnabled.setValue(!_isBluetoothEnabled.getValue());
    }

    @Override
    public void CommitChanges()
    {
    }

    /**
     * Each getter returns the command built in the constructor, so every call hands out the same
     * instance.
     */
    public ICATCommand getEnableAutoPowerOff3()
    {
        return _enableAutoPowerOff3Command;
    }

    public ICATCommand getDisableAutoPowerOff3()
    {
        return _disableAutoPowerOff3Command;
    }

    public ICATCommand getEnableBluetooth3()
    {
        return _enableBluetooth3Command;
    }

    public ICATCommand getDisableBluetooth3()
    {
        return _disableBluetooth3Command;
    }
}
