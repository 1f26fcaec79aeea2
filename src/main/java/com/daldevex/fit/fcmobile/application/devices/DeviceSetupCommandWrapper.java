package com.daldevex.fit.fcmobile.application.devices;

import com.daldevex.fit.applications.IStrategyChain;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.IEventHandlerEvent;

/// <summary>
/// Adapter for ICATCommand bound to a SetupGroup to provide device as an argument.
/// </summary>
public class DeviceSetupCommandWrapper<TDevice> implements ICATCommand
{
    /// <summary>
    /// Command to execute with the device.
    /// </summary>
    private ICATCommandT<TDevice> _deviceSetupCommand;
    /// <summary>
    /// The device passed to the setup group.
    /// </summary>
    private TDevice _device;
    /// <summary>
    /// Device name.
    /// </summary>
    private String _name;
    /// <summary>
    /// The device passed from the constructor.
    /// </summary>
    public TDevice getDevice() { return _device; }

    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="deviceSetupCommand">Command to execute with the device.</param>
    /// <param name="device">The device passed to the setup group.</param>
    /// <param name="deviceDisplayName">The display name of the device.</param>
    public DeviceSetupCommandWrapper(ICATCommandT<TDevice> deviceSetupCommand, TDevice device, String deviceDisplayName)
    {
        // Only the command is required; device and display name may be null and are passed on as
        // given.
        if (deviceSetupCommand == null)
            throw new NullPointerException("deviceSetupCommand");

        _deviceSetupCommand = deviceSetupCommand;
        _device = device;
        _name = deviceDisplayName;
    }

    @Override
    public void Execute()
    {
        // Every call passes the same device fixed at construction.
        _deviceSetupCommand.Execute(_device);
    }

    @Override
    public void ExecuteNow()
    {
        _deviceSetupCommand.ExecuteNow(_device);
    }

    @Override
    public IEventHandlerEvent CanExecuteChanged()
    {
        // Can-execute state, its strategies and its change event all come from the wrapped
        // command; the wrapper keeps none of its own.
        return _deviceSetupCommand.CanExecuteChanged();
    }

    @Override
    public boolean getCanExecute()
    {
        return _deviceSetupCommand.getCanExecute();
    }

    @Override
    public void AddCanExecuteStrategy(IStrategyChain<Boolean> strategy)
    {
        _deviceSetupCommand.AddCanExecuteStrategy(strategy);
    }

    @Override
    public void RemoveCanExecuteStrategy(IStrategyChain<Boolean> strategy)
    {
        _deviceSetupCommand.RemoveCanExecuteStrategy(strategy);
    }

    /// <summary>
    /// The display name of the Device;
    /// </summary>
    @Override
    public String getName()
    {
        // Returns the device display name, while getOwnerName comes from the wrapped command.
        return _name;
    }

    @Override
    public String getOwnerName()
    {
        return _deviceSetupCommand.getOwnerName();
    }
}
