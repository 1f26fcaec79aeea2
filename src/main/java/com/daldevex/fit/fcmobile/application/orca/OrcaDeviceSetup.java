/*
 * A setup page group for one Orca device, whose title embeds the device's display name. It always
 * holds an OrcaFirmwareSetup child and adds an OrcaImportSetup child only when the firmware is at
 * least SupportedOrcaFW; both are resolved from the container with the device injected. While
 * alive it listens to the manager's available-device list, and when its own device is removed it
 * shows a toast and raises DeviceDisconnected. DoDispose detaches that listener.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.applications.events.CATEventArgs;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.applications.unity.DependencyOverride;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.CollectionChangedAction;
import com.daldevex.fit.dotnet.ICollectionChangedEventHandler;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.ILoggerFactory;

public class OrcaDeviceSetup extends SetupGroup 
{
    private IOrcaDevice _microscope;
    private IOrcaDeviceManager _deviceMgr;
    private IToastService _toastSvc;
    
    /**
     * Token returned by AddHandler, kept so DoDispose can pass it to RemoveHandler.
     */
    private Object _handler;
	
	public OrcaDeviceSetup(IOrcaDevice orca, 
							IOrcaDeviceManager deviceMgr, 
							IToastService toastSvc, 
							IMessageBoxService msgBoxSvc, 
							IUnityContainer container, 
							IEventScope eventScope, 
							ILoggerFactory loggerFactory)
        {
            // The localized title template has its %1s placeholder replaced by the display name;
            // the two event ids passed to the base are for preview-closed and closed.
            super(RStringResolver.getLocalized("{N} Setup").replace("%1s", orca.getDisplayName()),eventScope, loggerFactory, EventIDs.Window.DeviceSetupPreviewClosed, EventIDs.Window.DeviceSetupClosed);
            _microscope = orca;
            _deviceMgr = deviceMgr;
            _toastSvc = toastSvc;

            // 
            // add observers
            //
            _handler = _deviceMgr.getAvailableDevices().CollectionChanged().AddHandler(new ICollectionChangedEventHandler<IOrcaDevice>()
                                                 { public void Invoke(CollectionChangedAction action, IOrcaDevice oldItem, IOrcaDevice newItem, int index) {availableDevices_CollectionChanged(action, oldItem, newItem, index); }});

            // setup the firmware first
            super.AddChild(container.Resolve(OrcaFirmwareSetup.class, new DependencyOverride(IOrcaDevice.class, orca))); 
            // Child order is firmware, then import, which OrcaDeviceManager relies on when it
            // selects child index 1.
            if (Version.greaterThanOrEqual( orca.getFirmwareVersion(),  OrcaDevice.SupportedOrcaFW ))
            	super.AddChild(container.Resolve(OrcaImportSetup.class, new DependencyOverride(IOrcaDevice.class, orca))); 
        }

    	
    	
    private void availableDevices_CollectionChanged(CollectionChangedAction action, IOrcaDevice oldItem, IOrcaDevice newItem, int index) 
	{
        // Only a Remove counts; an Add or any other action is ignored.
        if (action == CollectionChangedAction.Remove)
        {
            // Reference comparison, so only removal of this exact device instance triggers the
            // disconnect.
            if (oldItem == _microscope)
            {
                DeviceDisconnected();
            }
        }
    }


    public void DeviceDisconnected() 
    { 
        // show the toast error
        _toastSvc.show("ErrorCode.DeviceDisconnected", true);

        // The event carries the disconnected device as its sender.
        IRaisableEvent _deviceDisconnected = _eventScope.getRaisableEvent(EventIDs.Window.DeviceDisconnected);
        _deviceDisconnected.RaiseEvent(new CATEventArgs(_microscope, EventIDs.Window.DeviceDisconnected));
    }

    @Override
    public void CommitChanges() {}
    @Override
    protected void DoDispose() 
    {
        // The null check and the reset to null make a second dispose a no-op.
        if (_deviceMgr != null)
        {
            _deviceMgr.getAvailableDevices().CollectionChanged().RemoveHandler(_handler);
            _deviceMgr = null;
        }
    }
}
