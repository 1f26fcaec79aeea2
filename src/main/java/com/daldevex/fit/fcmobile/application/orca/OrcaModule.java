/*
 * Wires Orca device support into a dependency container. The constructor registers the device
 * manager as a singleton. Load, which acts only on its first call, adds the discovery objects and
 * then resolves the manager so that it is built.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.applications.unity.LifetimeManagement;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.OrcaDevInterfaceDiscovery;

public class OrcaModule implements IOrcaModule
{
    private IUnityContainer _container;
    private IOrcaDeviceManager _deviceMgr;
    private boolean _loaded;
    private ILogger Logger;

    public OrcaModule(IUnityContainer container)
    {
        _container = container;
        // Registered at construction, so IOrcaDeviceManager can be resolved even before Load runs.
        _container.RegisterType(IOrcaDeviceManager.class,OrcaDeviceManager.class, LifetimeManagement.Singleton);
    }

    @Override
    public void Load()
    {
        // This guard makes Load run its body once; a second call does nothing, and Logger stays
        // null until the first call.
        if(!_loaded) {
            Logger = _container.Resolve(ILoggerFactory.class).CreateLogger(this);
            Logger.Debug("Loading OrcaModule...");
            _loaded = true;
            OrcaDevInterfaceDiscovery orcaDiscovery = new OrcaDevInterfaceDiscovery();
            _container.RegisterInstance(OrcaDevInterfaceDiscovery.class,orcaDiscovery);
            _container.RegisterType(IOrcaDevHostDiscovery.class,OrcaDevHostDiscovery.class, LifetimeManagement.Singleton);
            Logger.Debug("Resolving {0}...",IOrcaDeviceManager.class.getSimpleName());
            // Both discovery registrations come before this resolve, so they are already in the
            // container when the singleton is built.
            this._deviceMgr =  _container.Resolve(IOrcaDeviceManager.class);
        }
    }
}
