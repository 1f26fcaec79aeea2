package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.ICATEventHandlerT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.SubscriptionHandle;
import com.daldevex.fit.applications.setup.SetupClosedEventArgs;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.applications.unity.LifetimeManagement;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStreamDiscovery;
import com.daldevex.fit.devices.network.NetworkIOStreamDiscovery;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.settings.IOPM;
import com.daldevex.fit.fcmobile.application.setup.OPMSoftwareSetup;
import com.daldevex.fit.usbpowermeter.HIDIOStreamDiscovery;
import com.daldevex.fit.usbpowermeter.IOPMDevHostDiscovery;
import com.daldevex.fit.usbpowermeter.IOPMDevInterfaceDiscovery;
import com.daldevex.fit.usbpowermeter.OPMDevInterfaceDiscovery;
import com.daldevex.fit.usbpowermeter.OPMDevInterfaceDiscoveryAggregator;
import com.daldevex.fit.usbpowermeter.OPMDeviceHost;
import com.daldevex.fit.usbpowermeter.OPMDeviceHostDiscovery;
import com.daldevex.fit.usbpowermeter.OPMIOStreamDiscovery;
import com.daldevex.fit.usbpowermeter.PowerChekDevInterfaceDiscovery;
import com.daldevex.fit.usbpowermeter.PowerChekDeviceHost;
import com.daldevex.fit.usbpowermeter.PowerChekIOStreamDiscovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class OPMModule.
 */
public class OPMModule implements IOPMModule { 

    /**
     * All the Hardware IDs that Work for HID
     */
    public static final List<HardwareID> HID_HARDWARE_IDs = 
              Arrays.asList(
                      OPMDeviceHost.DEFAULT_HID_HARDWARE_ID,
                      PowerChekDeviceHost.HARDWARE_ID,
                      PowerChekDeviceHost.LAMPREY_BOOTLOADER
                );
  
    /** The device mgr. */
    private IOPMDeviceManager _deviceMgr;
    
    /** The _keep alive refs. */
    private ArrayList<Object> _keepAliveRefs;
    
    /** The loaded. */
    private boolean _loaded;
    
    /** The _container. */
    private IUnityContainer _container;
    
    /**
     * Instantiates a new oPM module.
     *
     * @param container the container
     */
    public OPMModule(IUnityContainer container)
    {
        // Set the module
        _container = container;
        // Register the readings logger, host discovery and device manager as singletons
        _container.RegisterType(IReadingsLogger.class, ReadingsLogger.class, LifetimeManagement.Singleton);
        _container.RegisterType(IOPMDevHostDiscovery.class, OPMDeviceHostDiscovery.class, LifetimeManagement.Singleton);
        // Singleton lifetime means Load and OnSoftwareSetupClosed resolve the same ReadingsLogger
        // and device manager.
        _container.RegisterType(IOPMDeviceManager.class, OPMDeviceManager.class, LifetimeManagement.Singleton);
    }


    /**
     * Loads this instance.
     */
    @Override
    public void Load()
    {
        // If not loaded
        if (!_loaded)
        {
            // Set the loaded state.
            _loaded = true;

            // See if we have a global discovery aggregator
            OPMDevInterfaceDiscoveryAggregator opmAgg = _container.ResolveExisting(OPMDevInterfaceDiscoveryAggregator.class);
            // Load runs this body only once. An aggregator registered earlier is reused, so all
            // OPM and PowerChek discoveries share one. A new one is registered under both types so
            // ResolveExisting can find it by class later.
            if (opmAgg == null)
            {
                // If no aggregator then we create one and make it GLOBAL
                opmAgg = new OPMDevInterfaceDiscoveryAggregator(); 

                // Register the OPM discovery so it can be resolved by interface
                _container.RegisterInstance(IOPMDevInterfaceDiscovery.class, opmAgg);

                // Register the aggregator itself as well
                _container.RegisterInstance(OPMDevInterfaceDiscoveryAggregator.class, opmAgg);
            }

            // Wire up network
            NetworkIOStreamDiscovery netIOStreamDisco = _container.Resolve(NetworkIOStreamDiscovery.class);

            // Wire up USB
            HIDIOStreamDiscovery hidStreamDisco = new HIDIOStreamDiscovery(HID_HARDWARE_IDs);
            // This HID stream discovery is shared with the PowerChek path below, which is why
            // HID_HARDWARE_IDs also lists the PowerChek IDs and its bootloader.
            OPMIOStreamDiscovery opmStreamDisco = new OPMIOStreamDiscovery(netIOStreamDisco, hidStreamDisco);

            // And now that both are wired up we can wire up the OPMDevInterfaceDiscovery
            OPMDevInterfaceDiscovery hidOPMDisco = new OPMDevInterfaceDiscovery(opmStreamDisco);
            opmAgg.AddDiscovery(hidOPMDisco);

            // PowerChek over Bluetooth and HID
            BluetoothIOStreamDiscovery btStreamDisco = _container.Resolve(BluetoothIOStreamDiscovery.class);

            // PowerChek devices are found over Bluetooth or through the same HID discovery.
            PowerChekIOStreamDiscovery pckStreamDisco = new PowerChekIOStreamDiscovery(btStreamDisco, hidStreamDisco);

            PowerChekDevInterfaceDiscovery pckDevIntDisco = new PowerChekDevInterfaceDiscovery(pckStreamDisco);
            opmAgg.AddDiscovery(pckDevIntDisco);

            // Resolve the device manager
            _deviceMgr = _container.Resolve(IOPMDeviceManager.class);

            // Have the device manager use the shared ReadingsLogger instance
            _deviceMgr.setReadingsLogger(_container.Resolve(IReadingsLogger.class));
            _keepAliveRefs = new ArrayList<Object>();

            // Hook into the software setup closed of the opm
            IEventScope eventScope = this._container.Resolve(IEventScope.class);
            // The event fires for every software setup, so the handler filters on
            // OPMSoftwareSetup.
            SubscriptionHandle token = eventScope.getEvent(EventIDs.Window.SoftwareSetupClosed).AddHandler(
                new ICATEventHandlerT<SetupClosedEventArgs>()
                {

                @Override
                public void Invoke(CATEventArgsT<SetupClosedEventArgs> args)
                {
                    OnSoftwareSetupClosed(args.getPayload());
                }
                }, SetupClosedEventArgs.class);

            // The subscription handle stays referenced for the module's lifetime.
            _keepAliveRefs.add(token);
            // Set the opm settings on startup of the opm reading logger.
            IOPM settings = this._container.Resolve(IOPM.class);
            // The startup sync uses the stored IOPM settings. Later syncs come only from committed
            // OPM software setups.
            SyncSettingsToLogger(this._deviceMgr.getReadingsLogger(), settings);
        }

    }

    /**
     * Called when [software setup closed].
     *
     * @param args the args
     */
    private void OnSoftwareSetupClosed(SetupClosedEventArgs args)
    {
        // If we should commit the changes, then lets
        if (args.getSource() instanceof OPMSoftwareSetup && args.getCommitChanges())
        {
            // Get the software setup
            OPMSoftwareSetup setup = (OPMSoftwareSetup)args.getSource();

            // Get the log.
            IReadingsLogger logger = this._container.Resolve(IReadingsLogger.class);

            // Get the settings as an IOPM item
            IOPM settings = setup.getSettings();

            // Sync them with the readings logger
            SyncSettingsToLogger(logger, settings);
        }

    }

    /**
     * Synchs the settings logger.
     *
     * @param logger the logger
     * @param settings the settings
     */
    private void SyncSettingsToLogger(IReadingsLogger logger, IOPM settings)
    {
        // Checks to see if the OPM has auto logging enabled else it stops the current auto logging
        if (!settings.getIsAutoLoggingEnabled())
        {
            // A running auto log is stopped before the flag is cleared. Enabling does not start
            // one here.
            logger.getStopAutoLogging().Execute();
        }

        // Set each of the settings to the log
        logger.getSetIsAutoLoggingEnabled().Execute(settings.getIsAutoLoggingEnabled());
        logger.setAutoLoggingInterval(settings.getAutoLoggingInterval());
        logger.setLogFileBaseName(settings.getLogFileBaseName());

    }
}
