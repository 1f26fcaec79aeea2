package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.logging.ILoggerFactory;

/**
 * Read-only setup page: CommitChanges writes nothing back, and each getter queries the device on
 * every call, so values match the device at read time.
 */
public class OPMFirmwareSetup extends SetupGroup implements INotifyPropertyChanged
{
    /// <summary>
    /// The device host.
    /// </summary>
    private IOPMDevice _device;

    /// <summary>
    /// Creates a new OPMFirmwareSetup instance.
    /// </summary>
    /// <param name="device">The Device Instance</param>   
    /// <param name="eventScope">Service API for the Event Scope</param>      
    public OPMFirmwareSetup(IOPMDevice device, IEventScope eventScope, IMessageBoxService msgBoxSvc, ILoggerFactory loggerFactory)
    {
        super("Firmware", eventScope, loggerFactory, EventIDs.Window.DeviceSetupPreviewClosed , EventIDs.Window.DeviceSetupClosed);

        // Store the device
        _device = device;
    }

    /* (non-Javadoc)
     * @see com.daldevex.fit.applications.setup.SetupGroup#CommitChanges()
     */
    @Override
    public void CommitChanges()
    {
        // None
    }
    /// <summary>
    /// The Device Model Name
    /// </summary>
    public String getModel()
    {
        return _device.getDisplayName();
    }

    /// <summary>
    /// The Device Firmware Version
    /// </summary>
    public String getFirmwareVersion()
    {
        // A null firmware version from the device would throw here, because toString is called on
        // the result.
        return _device.getFirmwareVersion().toString();
    }

}
