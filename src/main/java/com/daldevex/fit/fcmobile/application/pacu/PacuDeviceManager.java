/*
 * Keeps an observable list of PACU devices in step with a device-host discovery source and offers
 * a command that opens a setup page for one of them. The constructor seeds the list from the hosts
 * already known, then subscribes to arrival and removal. On arrival each host is wrapped in a
 * PacuDevice; on removal the device is dropped by name. Consumers see only a read-only wrapper of
 * the list. The setup command resolves a PacuDeviceSetup for the chosen device and raises
 * DeviceSetupOpened with it, and Dispose unsubscribes and empties the list.
 */
package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.applications.unity.DependencyOverride;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.dotnet.DuplicateNameFixer;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.FCMExecutor;
import com.daldevex.fit.fcmobile.application.devices.DeviceSetupCommandWrapper;
import com.daldevex.fit.fcmobile.application.devices.IDeviceSetupCommandProvider;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.PacuDeviceHost;

import java.util.ArrayList;

public class PacuDeviceManager implements IPacuDeviceManager, IDeviceSetupCommandProvider, IDisposable
{
	// =============================================
	// Static Data Members
	// =============================================

	private static ILogger Logger;
	/**
	 * These loggers are static and set by the first instance only, so every later manager shares
	 * them.
	 */
	private static ILogger PropertyLogger;
	private static ILogger CommandLogger;

	// =============================================
	// Data Members
	// =============================================

	private static final String LOG_PROPERTY = "PacuDeviceManager.Property";
	private static final String LOG_COMMAND = "PacuDeviceManager.Command";

	private Object _lock = new Object();
	private IPacuDevHostDiscovery _devHostDisco;
	private IUnityContainer _container;
	private IRaisableEvent _deviceSetupEvent;

	private ObservableCollection<IPacuDevice> _availableDevices;
	/**
	 * This wraps the same backing list, so consumers see every add and remove but cannot change
	 * the list.
	 */
	protected ReadOnlyObservableCollection<IPacuDevice> _readOnlyAvailableDevices;
	private IEventHandlerT<DiscoveryEventArgs<PacuDeviceHost>> _pacuArrivedHandler,
			_pacuRemovedHandler;

	private ICATCommandT<IPacuDevice> _setupDeviceCmd;
	private CATActionCommandT<IPacuDevice> _setupDevice;

	// =============================================
	// Constructor
	// =============================================

	public PacuDeviceManager(IPacuDevHostDiscovery devHostDisco, IUnityContainer container, IEventScope eventScope,
			ILoggerFactory loggerFactory)
	{
		_devHostDisco = devHostDisco;
		_container = container;

		if (Logger == null)
		{
			Logger = loggerFactory.CreateLogger(this);
			PropertyLogger = loggerFactory.CreateLogger(LOG_PROPERTY);
			CommandLogger = loggerFactory.CreateLogger(LOG_COMMAND);
		}

		_availableDevices = new ObservableCollection<IPacuDevice>();

		_readOnlyAvailableDevices = new ReadOnlyObservableCollection<IPacuDevice>(_availableDevices);

		// Initialize available devices
		for (PacuDeviceHost host : devHostDisco.GetAvailableItems())
		{
			// Hosts that already exist are added before the arrival and removal handlers are
			// attached.
			AddDevice(host);
		}

		// Subscribe to events of interest
		_pacuArrivedHandler = new IEventHandlerT<DiscoveryEventArgs<PacuDeviceHost>>()
		{
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<PacuDeviceHost> e)
			{
				// The handler unwraps the host from the event args before adding it.
				PacuDeviceManager.this.devHostDisco_ItemArrived(sender, e.getItem());
			}
		};

		devHostDisco.ItemArrived().AddHandler(_pacuArrivedHandler);

		_pacuRemovedHandler = new IEventHandlerT<DiscoveryEventArgs<PacuDeviceHost>>()
		{
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<PacuDeviceHost> e)
			{
				PacuDeviceManager.this.devHostDisco_ItemRemoved(sender, e.getItem());
			}
		};

		devHostDisco.ItemRemoved().AddHandler(_pacuRemovedHandler);

		// commands
		_setupDeviceCmd = new CATActionCommandT<IPacuDevice>(this, "SetupDevice", new IActionT<IPacuDevice>()
		{
			@Override
			public void Invoke(IPacuDevice param1)
			{
				// The command runs SetupPacuImpl with its parameter and logs through the command
				// logger.
				PacuDeviceManager.this.SetupPacuImpl(param1);
			}
		}, CommandLogger);

		// The event is fetched once here and raised on every setup request.
		_deviceSetupEvent = eventScope.getRaisableEvent(EventIDs.Window.DeviceSetupOpened);
	}

	// =============================================
	// Private Methods
	// =============================================

	private void devHostDisco_ItemArrived(Object sender, PacuDeviceHost devHost)
	{
		AddDevice(devHost);
	}

	private void devHostDisco_ItemRemoved(Object sender, PacuDeviceHost devHost)
	{
		RemoveDevice(devHost);
	}

	private void AddDevice(PacuDeviceHost devHost)
	{
		// Each arrival creates a new PacuDevice around the host.
		_availableDevices.add(new PacuDevice(devHost));
	}

	private void RemoveDevice(PacuDeviceHost devHost)
	{
		for (IPacuDevice dev : _availableDevices)
		{
			// Matching is by name, not by object, because removal hands over the host while the
			// list holds wrappers. Only the first match is removed, and the break stops iteration
			// as soon as the collection changes.
			if (dev.getName().equals(devHost.getName()))
			{
				_availableDevices.remove(dev);
				break;
			}
		}
	}

	protected void OnPacuArrived(final PacuDeviceHost pacu)
	{
		// A call from another thread re-posts itself to the FCMExecutor and returns at once, so
		// the body runs only on that executor's thread.
		if (!FCMExecutor.isSameThread())
		{
			FCMExecutor.post(new Runnable()
			{
				@Override
				public void run()
				{
					OnPacuArrived(pacu);
				}
			});
			return;
		}

		Logger.Debug("");

		// The serial number is read into a Ref while _lock is held.
		synchronized (_lock)
		{
			Ref<String> sno = new Ref<String>();
			pacu.GetSerialNumber(sno);
		}
	}

	protected void OnPacuRemoved(PacuDeviceHost pacu)
	{
		Logger.Debug("");

		// Unlike OnPacuArrived, this runs on whatever thread calls it.
		synchronized (_lock)
		{

			Ref<String> sno = new Ref<String>();
			pacu.GetSerialNumber(sno);
		}
	}

	protected void SetDisplayNames()
	{
		// One fixer handles the whole pass, and each PacuDevice's display name goes through it in
		// list order.
		DuplicateNameFixer df = new DuplicateNameFixer(2);

		for (int i = 0; i < _availableDevices.size(); i++)
		{
			PacuDevice pd = Utils.as(_availableDevices.get(i), PacuDevice.class);
			if (pd == null)
			{
				// Items that are not PacuDevice are skipped and keep their names.
				continue;
			}
			if (i == 0)
			{
				pd.setDisplayName(pd.getDisplayName());
			}

			pd.setDisplayName(df.Fix(pd.getDisplayName()));
		}
	}

	protected void SetupPacuImpl(IPacuDevice device)
	{
		// A device no longer in the list, for example one removed between showing a menu and the
		// click, is silently ignored.
		if (_availableDevices.contains(device))
		{
			// The override makes the container inject this device into the new setup's IPacuDevice
			// parameter.
			PacuDeviceSetup deviceSetup = _container.Resolve(PacuDeviceSetup.class, new DependencyOverride(
					IPacuDevice.class, device));

			CATEventArgsT<PacuDeviceSetup> args = new CATEventArgsT<PacuDeviceSetup>(this, EventIDs.Window.DeviceSetupOpened,
					deviceSetup);

			// The setup object travels as the event payload, and this manager keeps no reference
			// to it.
			_deviceSetupEvent.RaiseEvent(args);
		}
	}

	@Override
	public ReadOnlyObservableCollection<IPacuDevice> getAvailablePacus()
	{
		return _readOnlyAvailableDevices;
	}

	@Override
	public ICATCommandT<IPacuDevice> getSetupDevice()
	{
		return _setupDeviceCmd;
	}

	@Override
	public Iterable<ICATCommand> GetSetupCommands()
	{
		ArrayList<ICATCommand> commands = new ArrayList<ICATCommand>();
		for (IPacuDevice device : _availableDevices)
		{
			// The wrappers are built from the list as it is now, so devices arriving later need
			// another call.
			commands.add(new DeviceSetupCommandWrapper(getSetupDevice(), device, device.getDisplayName()));
		}
		return commands;
	}

	@Override
	public void Dispose()
	{
		// A null discovery marks a finished dispose, so a second call does nothing.
		if (_devHostDisco != null)
		{
			_devHostDisco.ItemArrived().RemoveHandler(_pacuArrivedHandler);
			_devHostDisco.ItemRemoved().RemoveHandler(_pacuRemovedHandler);
			_devHostDisco = null;

			// The list is cleared after unsubscribing, so no later arrival event refills it.
			_availableDevices.clear();
		}
	}
}
