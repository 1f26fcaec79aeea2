/*
 * Builds the setup page group for one OPM device: the title comes from a localized template
 * holding the device's display name, and the child pages are chosen by device type. It listens to
 * the manager's available-device list and reports a disconnection when this device is removed.
 * DoDispose detaches that listener.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.events.CATEventArgs;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.applications.unity.DependencyOverride;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.CollectionChangedAction;
import com.daldevex.fit.dotnet.ICollectionChangedEventHandler;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.usbpowermeter.DeviceType;

public class OPMDeviceSetup extends SetupGroup {
    private IOPMDevice _device;
    private IOPMDeviceManager _deviceMgr;
    private IToastService _toastSvc;

    public OPMDeviceSetup(IOPMDevice device, IOPMDeviceManager deviceMgr, IToastService toastSvc, IEventScope eventScope, ILoggerFactory loggerFactory, IUnityContainer container) {
        // The %1s placeholder in the localized title template is replaced with the device's
        // display name.
        super(RStringResolver.getLocalized("{N} Setup").replace("%1s", device.getDisplayName()),
                eventScope,
                loggerFactory,
                EventIDs.Window.DeviceSetupPreviewClosed,
                EventIDs.Window.DeviceSetupClosed);

        _device = device;
        _deviceMgr = deviceMgr;
        _toastSvc = toastSvc;

        // Reacts only when this exact device instance is removed from the list; other actions and
        // devices are ignored. DeviceDisconnected is posted to the app handler, so it runs later
        // rather than inside the collection-change callback.
        availableOPMs_CollectionChangedHandler = new ICollectionChangedEventHandler<IOPMDevice>() {
            public void Invoke(CollectionChangedAction action, IOPMDevice oldItem, IOPMDevice newItem, int index) {
                if (action == CollectionChangedAction.Remove && oldItem == _device)
                {
                    FCMobileApp.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            DeviceDisconnected();
                        }
                    });

                }
            }
        };
        _deviceMgr.getAvailableOPMs().CollectionChanged().AddHandler(availableOPMs_CollectionChangedHandler);

        // Child order matters. The order is PowerChek debug, then firmware, then general, then
        // import when supported, and PowerChek tip last.
        DeviceType type = device.getDeviceType();
        // For example, a PowerChek device gets debug, firmware, general, import if its type is in
        // the set, then tip; a type outside the import set that is not PowerChek gets firmware and
        // general only.
        if (type == DeviceType.PowerChek) {
            super.AddChild(container.Resolve(PowerChekDebugSetup.class, new DependencyOverride(IPowerChekDevice.class,
                    device)));
        }
        super.AddChild(container.Resolve(OPMFirmwareSetup.class, new DependencyOverride(IOPMDevice.class,
            device)));
        super.AddChild(container.Resolve(OPMGeneralSetup.class, new DependencyOverride(IOPMDevice.class,
            device)));
        // If this device type supports import, add the import UI
        if (OPMImportSetup.OPMSupportsImport.contains(type)) {
            super.AddChild(container.Resolve(OPMImportSetup.class, new DependencyOverride(IOPMDevice.class,
                device)));
        }

        if (type == DeviceType.PowerChek) {
            super.AddChild(container.Resolve(PowerChekTipSetup.class, new DependencyOverride(IPowerChekDevice.class, device)));
        }
    }

    /**
     * Kept as a field so DoDispose can remove the same handler instance that was added.
     */
    ICollectionChangedEventHandler<IOPMDevice> availableOPMs_CollectionChangedHandler;

    /**
     * Nothing is committed at this level.
     */
    @Override
    public void CommitChanges() {
    }

    public void DeviceDisconnected() {
        // Shows a toast for the disconnection, then raises DeviceDisconnected with the device as
        // sender.
        _toastSvc.show("ErrorCode.DeviceDisconnected", true);
        IRaisableEvent _deviceDisconnected = _eventScope.getRaisableEvent(EventIDs.Window.DeviceDisconnected);
        _deviceDisconnected.RaiseEvent(new CATEventArgs(_device, EventIDs.Window.DeviceDisconnected));
    }

    @Override
    protected void DoDispose() {
        // Clearing the manager makes a second dispose a no-op.
        if (_deviceMgr != null) {
            _deviceMgr.getAvailableOPMs().CollectionChanged().RemoveHandler(availableOPMs_CollectionChangedHandler);
            _deviceMgr = null;
        }
    }
}
