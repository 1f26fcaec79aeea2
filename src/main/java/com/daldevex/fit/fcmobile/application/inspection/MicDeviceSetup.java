/*
 * Builds the setup group for one microscope and watches for that microscope leaving the device
 * manager's list. The constructor titles the group with the microscope's name and subscribes to
 * the available-microscopes collection. It then resolves child pages from the container in a fixed
 * order: firmware for FBPi models; calibrations, NTSC and import for SCF microscopes with FC
 * mobile enabled; and licensing for every SCF microscope. When this microscope is removed from the
 * collection, the group shows a toast and raises the device-disconnected event on its event scope.
 * DoDispose detaches the subscription, so it must run for the handler to stop firing.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.events.CATEventArgs;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.applications.unity.DependencyOverride;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.CollectionChangedAction;
import com.daldevex.fit.dotnet.ICollectionChangedEventHandler;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IToastService;
import com.daldevex.fit.fcmobile.application.orca.OrcaImportSetup;
import com.daldevex.fit.fcmobile.calibrations.ICalibrationStore;
import com.daldevex.fit.fcmobile.calibrations.ICalibrationStoreMap;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.ILoggerFactory;

public class MicDeviceSetup extends SetupGroup {

    /**
     * Removal events are matched against this instance by reference.
     */
    private IMicroscope _microscope;
    private IUnityContainer _container;
    private IMicroscopeDeviceManager _deviceMgr;
    private IMessageBoxService _msgBoxSvc;
    private IToastService _toastSvc;
    /**
     * Token returned by AddHandler. DoDispose passes it back to RemoveHandler, so it has to be
     * kept for the group's lifetime.
     */
    private Object _handler;

    public MicDeviceSetup(IMicroscope microscope,
                          IMicroscopeDeviceManager deviceMgr,
                          IToastService toastSvc,
                          IMessageBoxService msgBoxSvc,
                          IUnityContainer container,
                          IEventScope eventScope,
                          ILoggerFactory loggerFactory) {
           // Every "%1s" in the localized text is replaced by the display name; if the text has
           // none, the title is the localized text unchanged. The two event IDs are handed to the
           // base group.
           super( RStringResolver.getLocalized("{N} Setup").replace("%1s", microscope.getDisplayName()),
                  eventScope,
                  loggerFactory,
                  EventIDs.Window.DeviceSetupPreviewClosed,
                  EventIDs.Window.DeviceSetupClosed);

        _microscope = microscope;
        _container = container;
        _deviceMgr = deviceMgr;
        _msgBoxSvc = msgBoxSvc;
        _toastSvc = toastSvc;

        // watch for this microscope being disconnected
        _handler = _deviceMgr.getAvailableMicroscopes().CollectionChanged().AddHandler(new ICollectionChangedEventHandler<IMicroscope>() {
            @Override
            public void Invoke(CollectionChangedAction action, IMicroscope oldItem, IMicroscope newItem, int index) {
                availableMics_CollectionChanged(action,oldItem,newItem,index);
            }
        });

        // add firmware setup.
        if (_microscope.getMicroscopeType() == MicroscopeType.FBPi)
        {
            // The override makes the container inject this microscope wherever the child asks for
            // an IMicroscope.
            MicFirmwareSetup firmwareSetup = _container.Resolve(MicFirmwareSetup.class, new DependencyOverride(IMicroscope.class, _microscope));
            super.AddChild(firmwareSetup);
        }

        // The store is looked up for every microscope, but only the calibrations child below uses
        // it.
        ICalibrationStoreMap storeMap = _container.Resolve(ICalibrationStoreMap.class);
		ICalibrationStore calStore = storeMap.GetStore(_microscope);
 
		// A non-SCF microscope gets at most the firmware child added above, and only when it is an
		// FBPi.
		if (_microscope instanceof  SCFMicroscope){
	        if (_microscope.getIsFCMobileEnabled()) {
                // The String override supplies the page title. This page is added only when FC
                // mobile is enabled.
                CalibrationsSetup calSetup = _container.Resolve(CalibrationsSetup.class,
                        new DependencyOverride(IMicroscope.class, _microscope),
                        new DependencyOverride(ICalibrationStore.class, calStore),
                        new DependencyOverride(String.class, "Optical Settings"));

                super.AddChild(calSetup);

                // The NTSC and import pages sit inside the FC mobile check, so a microscope with
                // either capability but FC mobile disabled shows neither.
                if (((SCFMicroscope) _microscope).getSupportsNTSC())
                {
                    NTSCSetup ntscSetup = _container.Resolve(NTSCSetup.class, new DependencyOverride(SCFMicroscope.class, _microscope));
                    super.AddChild(ntscSetup);
                }

                if (((SCFMicroscope) _microscope).getSupportsImport()) {
                    OrcaImportSetup importSetup = _container.Resolve(OrcaImportSetup.class, new DependencyOverride(SCFMicroscope.class, _microscope));
                    super.AddChild(importSetup);
                }
            }

            // Licensing is added for every SCF microscope whatever its FC mobile flag, and always
            // last, after any firmware or calibration pages.
            MicLicensingSetup micLicensingSetup = _container.Resolve(MicLicensingSetup.class, new DependencyOverride(IMicroscope.class, _microscope));
            super.AddChild(micLicensingSetup);
        }
    }

    private void availableMics_CollectionChanged(CollectionChangedAction action, IMicroscope oldItem, IMicroscope newItem, int index)
    {
        // Only a Remove whose old item is this exact instance counts; adds, replaces and removals
        // of other microscopes are ignored.
        if (action == CollectionChangedAction.Remove && oldItem == _microscope)
            DeviceDisconnected();
    }

    /**
     * Public, so other code can trigger the same toast-and-event sequence without a collection
     * change.
     */
    public void DeviceDisconnected()
    {
        // show the user something interesting has happened
        _toastSvc.show("ErrorCode.DeviceDisconnected", true);

        // dispatch disconnected event
        IRaisableEvent _deviceDisconnected = _eventScope.getRaisableEvent(EventIDs.Window.DeviceDisconnected);
            // The args carry the microscope as well as the event ID, so listeners can tell which
            // device went away.
            _deviceDisconnected.RaiseEvent(new CATEventArgs(_microscope, EventIDs.Window.DeviceDisconnected));
    }


    @Override
    public void CommitChanges() {

    }

    @Override
    protected void DoDispose()
    {
        // The null check, together with resetting the field to null, makes a second dispose a
        // no-op instead of removing the handler twice.
        if (_deviceMgr != null)
        {
            _deviceMgr.getAvailableMicroscopes().CollectionChanged().RemoveHandler(_handler);
            _deviceMgr = null;
        }
    }
}
