/*
 * Wires the inspection feature into a dependency container. The constructor only registers
 * singleton implementation types. Load, guarded to run once, creates the logger and builds the
 * microscope discovery chain from network, Bluetooth and serial stream discovery. It then
 * registers profile and calibration store maps and finally resolves the device manager.
 * loadCalibrations copies bundled calibration assets into the calibrations folder when that folder
 * is missing, and logs through the logger that Load creates.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import android.content.res.AssetManager;

import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.applications.unity.LifetimeManagement;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.IMicroscopeDevInterfaceDiscovery;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStreamDiscovery;
import com.daldevex.fit.devices.network.NetworkIOStreamDiscovery;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.application.workflow.CaptureWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.ICaptureWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.ITestWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.TestWorkflow;
import com.daldevex.fit.fcmobile.calibrations.CalibrationStoreMap;
import com.daldevex.fit.fcmobile.calibrations.ICalibrationStoreMap;
import com.daldevex.fit.fcmobile.inspection.ProfileStoreMap;
import com.daldevex.fit.fcmobile.inspection.SCFInspectionEngine;
import com.daldevex.fit.fcmobile.microscopes.DolphinDevHostDiscovery;
import com.daldevex.fit.fcmobile.microscopes.IDolphinDevHostDiscovery;
import com.daldevex.fit.fcmobile.microscopes.MicDevInterfaceDiscoveryAggregator;
import com.daldevex.fit.fcmobile.profiles.IProfileStoreMap;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.DolphinDevInterfaceDiscovery;
import com.daldevex.fit.smartclassfiber.SCFIOStreamDiscovery;
import com.daldevex.fit.smartclassfiber.SerialStreamDiscovery;
import com.daldevex.fit.smartclassfiber.TantorDeviceHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Module for inspection implementation logic.
 */
public class InspectionModule implements IInspectionModule
{
    /** Set of connectable hardware IDs */
    public static final Set<HardwareID> HARDWARE_IDS = 
            new HashSet<HardwareID>( 
                    Arrays.asList( 
                            new HardwareID( 0x03EB, 0x6119 ),
                            TantorDeviceHost.HARDWARE_ID,
                            new HardwareID( 0x158E, 0x2001 )));
    private IMicroscopeDeviceManager _deviceMgr;
    private IUnityContainer _container;
    /**
     * Makes Load run its body once; it is set before the discovery setup starts.
     */
    private boolean _loaded;
    private IActionT<ITestWorkflow> _onResolveTestWorkflow;
    /**
     * Created in Load; loadCalibrations logs through it, so Load must have run first.
     */
    private ILogger Logger;
    
    /**
     * Only records type mappings; nothing is created or resolved in the constructor, which leaves
     * that to Load.
     */
    public InspectionModule(IUnityContainer container)
    {
        _container = container;
        
        container.RegisterType(IMPCSelector.class, MPCSelector.class, LifetimeManagement.Singleton);
        // MPCSelector is registered as the implementation for three interfaces: selector, device
        // manager and presenter.
        container.RegisterType(IMicroscopeDeviceManager.class, MPCSelector.class, LifetimeManagement.Singleton);
        
        container.RegisterType(IMicroscopePresenter.class, MPCSelector.class, LifetimeManagement.Singleton);

        container.RegisterType(IInspectionEngine.class, SCFInspectionEngine.class, LifetimeManagement.Singleton);

        container.RegisterType(ICaptureWorkflow.class, CaptureWorkflow.class, LifetimeManagement.Singleton);
        
        container.RegisterType(ITestWorkflow.class, TestWorkflow.class, LifetimeManagement.Singleton);

        container.RegisterType(IInspectionWorkflowManager.class, InspectionWorkflowManager.class, LifetimeManagement.Singleton);

    }

    @Override
    public void Load()
    {
        if (!_loaded)
        {
            // The logger factory must already be registered in the container when Load runs.
            Logger = _container.Resolve(ILoggerFactory.class).CreateLogger(this);
            Logger.Debug("Loading InspectionModule...");
            _loaded = true;
            
            
            // Reuses an aggregator already in the container. Otherwise it creates one and
            // registers it under both the interface and the concrete type, so both lookups return
            // the same instance.
            MicDevInterfaceDiscoveryAggregator micAgg = _container.ResolveExisting(MicDevInterfaceDiscoveryAggregator.class);
            if(micAgg == null)
            {
                micAgg = new MicDevInterfaceDiscoveryAggregator();
                _container.RegisterInstance(IMicroscopeDevInterfaceDiscovery.class, micAgg);
                _container.RegisterInstance( MicDevInterfaceDiscoveryAggregator.class, micAgg);
            }
            
            // Setup IO Stream Discovery
            NetworkIOStreamDiscovery netIOStreamDisco = _container.Resolve(NetworkIOStreamDiscovery.class);
            
            BluetoothIOStreamDiscovery btStreamDisco = _container.Resolve(BluetoothIOStreamDiscovery.class);
            // Serial discovery is limited to the HARDWARE_IDS set, while network and Bluetooth
            // discovery come from the container.
            SerialStreamDiscovery serialStreamDisco = new SerialStreamDiscovery( HARDWARE_IDS );
            SCFIOStreamDiscovery scfStreamDisco = new SCFIOStreamDiscovery(netIOStreamDisco, btStreamDisco, serialStreamDisco);
            
            // Setup Dev Interface Discovery
            DolphinDevInterfaceDiscovery dolphinDisco = new DolphinDevInterfaceDiscovery(scfStreamDisco);
            // The combined SCF stream discovery feeds the Dolphin interface discovery, which is
            // added to the shared aggregator.
            micAgg.AddDiscovery( dolphinDisco );
            
            _container.RegisterType(IDolphinDevHostDiscovery.class, DolphinDevHostDiscovery.class, LifetimeManagement.Singleton);
            
            // The profile map is given the container itself. The calibration map is resolved by
            // concrete type, then registered as that same instance under its interface.
            IProfileStoreMap profileStoreMap = new ProfileStoreMap(_container);
            _container.RegisterInstance(IProfileStoreMap.class, profileStoreMap);
            ICalibrationStoreMap calibrationStoreMap = _container.Resolve(CalibrationStoreMap.class);
            _container.RegisterInstance(ICalibrationStoreMap.class, calibrationStoreMap);

            Logger.Debug("Resolving {0}...", IMicroscopeDeviceManager.class.getSimpleName());
            // Resolved last, after all the registrations above, and kept in _deviceMgr.
            _deviceMgr = _container.Resolve(IMicroscopeDeviceManager.class);
        }
    }
    
    /**
     * Does nothing when the calibrations folder already exists, even if empty. Otherwise it
     * creates the folder and copies each file from each subfolder of the calibrations asset
     * directory, keeping the subfolder layout. Example: asset calibrations/A/x.cal is written to
     * A/x.cal under the folder.
     */
    private void loadCalibrations() throws IOException
    {
        File calsDir = new File(FCMConfig.CalibrationsFolder);
        String calsDirPath = calsDir.getAbsolutePath();
        AssetManager assets = FCMobileApp.getCurrent().getAssets();
        
        if (!calsDir.exists())
        {
            Logger.Debug("No calibrations folder on disk; copying from application assets...");
            
            // A false result from mkdirs is an error only if the path still is not a directory
            // afterwards.
            if (!calsDir.mkdirs() && !calsDir.isDirectory())
            {
                throw new IOException(String.format("Could not create calibration folder %s", calsDirPath));
            }
            
            String[] calFolders;
            try
            {
                calFolders = assets.list("calibrations");
            }
            catch (IOException ioEx)
            {
                throw new IOException("Error trying to list assets at \"calibrations/\"", ioEx);
            }
            // Walks exactly one level of asset subfolders, copying the files listed in each.
            for (String calFolder : calFolders)
            {
                String[] calFiles;
                
                try
                {
                    calFiles = assets.list("calibrations/" + calFolder);
                }
                catch (IOException ioEx)
                {
                    throw new IOException("Error trying to list assets at \"calibrations/" + calFolder + "\"", ioEx);
                }
                
                for (String calFile : calFiles)
                {
                    String assetsCalPath = "calibrations/" + calFolder + "/" + calFile;
                    String calFilePath = calsDirPath + "/" + calFolder + "/" + calFile;
                    
                    try 
                    { 
                        File file = new File(calFilePath);
                        
                        // The same mkdirs-then-isDirectory test applies per file, so a subfolder
                        // created for an earlier file is accepted.
                        if (!file.getParentFile().mkdirs() && !file.getParentFile().isDirectory())
                        {
                            throw new IOException(String.format("Could not create calibration folder %s", file.getParentFile().getAbsolutePath() ));
                        }
                        
                        InputStream is = assets.open(assetsCalPath);
                        FileOutputStream fos = new FileOutputStream(calFilePath);
                        Utils.copy(is, fos);
                    }
                    catch (Exception ex)
                    {
                        // Any failure while copying one file, including the folder check above, is
                        // wrapped in one IOException naming both paths and stops the whole copy.
                        throw new IOException(
                                String.format( Locale.US, "Error copying asset \"%s\" to path \"%s\"", assetsCalPath, calFilePath ),
                                                         ex );
                    }
                }
            }
        }
    }
}
