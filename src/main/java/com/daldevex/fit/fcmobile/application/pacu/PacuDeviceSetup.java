/*
 * Builds the top-level setup page for one PACU device, grouping info, settings and firmware child
 * pages. Each child receives the same device through a container override. The page watches the
 * manager's device list, and when this exact device is removed it shows a toast and raises a
 * DeviceDisconnected event carrying the device. DoDispose detaches that watcher.
 */
package com.daldevex.fit.fcmobile.application.pacu;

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
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.ILoggerFactory;

public class PacuDeviceSetup extends SetupGroup
{
	// =============================================

	private IPacuDevice _device;
	private IPacuDeviceManager _deviceMgr;
	private IToastService _toastSvc;

	private Object _handler;

	// =============================================

	public PacuDeviceSetup(IPacuDevice device, IPacuDeviceManager deviceMgr, IToastService toastSvc, IMessageBoxService msgBoxSvc,
			IUnityContainer container, IEventScope eventScope, ILoggerFactory loggerFactory)
	{
		// The title is the localized "{N} Setup" text with its "%1s" placeholder replaced by the
		// display name.
		super(RStringResolver.getLocalized("{N} Setup").replace("%1s", device.getDisplayName()), eventScope, loggerFactory,
				EventIDs.Window.DeviceSetupPreviewClosed, EventIDs.Window.DeviceSetupClosed);
		_device = device;
		_deviceMgr = deviceMgr;
		_toastSvc = toastSvc;

		// AddHandler returns a token, kept in _handler, which DoDispose needs in order to detach.
		_handler = _deviceMgr.getAvailablePacus().CollectionChanged().AddHandler(
				new ICollectionChangedEventHandler<IPacuDevice>()
				{
					@Override
					public void Invoke(CollectionChangedAction action, IPacuDevice oldItem, IPacuDevice newItem, int index)
					{
						PacuDeviceSetup.this.availableDevices_CollectionChanged(action, oldItem, newItem, index);
					}
				});

		// The children are added in this order (info, settings, firmware), each resolved with the
		// same device override.
		super.AddChild(container.Resolve(PacuDeviceInfoSetup.class, new DependencyOverride(IPacuDevice.class, device)));
		super.AddChild(container.Resolve(PacuDeviceSettingsSetup.class, new DependencyOverride(IPacuDevice.class, device)));
		super.AddChild(container.Resolve(PacuFirmwareSetup.class, new DependencyOverride(IPacuDevice.class, device)));
	}

	// =============================================

	private void availableDevices_CollectionChanged(CollectionChangedAction action, IPacuDevice oldItem, IPacuDevice newItem,
			int index)
	{
		// This uses reference equality, so only removal of this very device instance counts;
		// additions, other devices and other actions are ignored.
		if (action == CollectionChangedAction.Remove && oldItem == _device)
		{
			DeviceDisconnected();
		}
	}

	public void DeviceDisconnected()
	{
		// The toast is given a message key rather than resolved text.
		_toastSvc.show("ErrorCode.DeviceDisconnected", true);

		// The event is looked up from the inherited event scope on each call rather than cached.
		IRaisableEvent _deviceDisconnected = _eventScope.getRaisableEvent(EventIDs.Window.DeviceDisconnected);

		_deviceDisconnected.RaiseEvent(new CATEventArgs(_device, EventIDs.Window.DeviceDisconnected));
	}

	@Override
	public void CommitChanges()
	{
	}

	@Override
	protected void DoDispose()
	{
		// A null manager marks a finished dispose, so a repeat call skips RemoveHandler.
		if (_deviceMgr != null)
		{
			_deviceMgr.getAvailablePacus().CollectionChanged().RemoveHandler(_handler);
			_deviceMgr = null;
		}
	}
}
