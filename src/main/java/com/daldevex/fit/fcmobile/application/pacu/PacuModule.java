/*
 * Wires PACU support into the dependency container. The constructor registers singleton mappings
 * for the discovery source and the device manager. Load, which runs once, builds a discovery chain
 * from network and serial streams, with the serial side given the two PACU hardware IDs. It adds
 * that chain to a shared interface-discovery aggregator and finally resolves the device manager so
 * it starts tracking devices.
 */
package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.applications.unity.LifetimeManagement;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.network.NetworkIOStreamDiscovery;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.IPacuDeviceInterfaceDiscovery;
import com.daldevex.fit.smartclassfiber.PacuDeviceHost;
import com.daldevex.fit.smartclassfiber.PacuDeviceInterfaceDiscovery;
import com.daldevex.fit.smartclassfiber.PacuDeviceInterfaceDiscoveryAggregator;
import com.daldevex.fit.smartclassfiber.PacuIOStreamDiscovery;
import com.daldevex.fit.smartclassfiber.SerialStreamDiscovery;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PacuModule implements IPacuModule
{
	// =============================================
	// Static Data Members
	// =============================================

	public static final Set<HardwareID> HARDWARE_IDS = new HashSet<HardwareID>(
			Arrays.asList(PacuDeviceHost.HARDWARE_ID,
					PacuDeviceHost.PACU_BOOTLOADER));

	// =============================================
	// Data Members
	// =============================================

	private ILogger Logger;
	private IPacuDeviceManager _deviceMgr;
	private IUnityContainer _container;
	/**
	 * This flag guards Load, so its registration and discovery setup happen once per module.
	 */
	private boolean _loaded;

	// =============================================
	// Constructor
	// =============================================

	public PacuModule(IUnityContainer container)
	{
		_container = container;

		// Singleton lifetime means every resolve shares one discovery source and one manager.
		_container.RegisterType(IPacuDevHostDiscovery.class,
				PacuDevHostDiscovery.class, LifetimeManagement.Singleton);

		_container.RegisterType(IPacuDeviceManager.class,
				PacuDeviceManager.class, LifetimeManagement.Singleton);
	}

	// =============================================
	// Public Methods
	// =============================================

	/// <summary>
	/// Performs any and all initialization required for operation
	/// </summary>
	@Override
	public void Load()
	{
		// The flag is set before the work, so a nested Load call during setup also returns early.
		if (!_loaded)
		{
			Logger = _container.Resolve(ILoggerFactory.class)
					.CreateLogger(this);
			Logger.Debug("Loading PacuModule...");

			_loaded = true;

			// An aggregator the container already yields is reused; only a null result leads to
			// creating and registering a new one.
			PacuDeviceInterfaceDiscoveryAggregator pacuAgg = _container
					.ResolveExisting(PacuDeviceInterfaceDiscoveryAggregator.class);

			if (pacuAgg == null)
			{
				pacuAgg = new PacuDeviceInterfaceDiscoveryAggregator();

				// The aggregator is registered under both the interface and the concrete type, so
				// either resolve yields the same instance.
				_container.RegisterInstance(
						IPacuDeviceInterfaceDiscovery.class, pacuAgg);
				_container.RegisterInstance(
						PacuDeviceInterfaceDiscoveryAggregator.class, pacuAgg);
			}

			NetworkIOStreamDiscovery netIOStreamDisco = _container
					.Resolve(NetworkIOStreamDiscovery.class);
			SerialStreamDiscovery serialStreamDisco = new SerialStreamDiscovery(
					HARDWARE_IDS);
			// The network and serial stream sources feed one PACU stream discovery, which in turn
			// feeds the interface discovery.
			PacuIOStreamDiscovery pacuStreamDisco = new PacuIOStreamDiscovery(
					netIOStreamDisco, serialStreamDisco);
			PacuDeviceInterfaceDiscovery pacuInterfaceDiscovery = new PacuDeviceInterfaceDiscovery(
					pacuStreamDisco);
			pacuAgg.AddDiscovery(pacuInterfaceDiscovery);

			Logger.Debug("Resolving {0}...",
					IPacuDeviceManager.class.getSimpleName());
			// Resolving builds the singleton manager, whose constructor seeds its list and
			// subscribes to discovery.
			_deviceMgr = _container.Resolve(IPacuDeviceManager.class);
		}
	}
}
