/*
 * Exposes a device's two auto-off times, one on battery and one on external power, as a setup
 * page. The getters and setters pass straight through to the IPacuDevice. The observable
 * properties are filled once at construction with the values read then, and they report changes
 * through the group's NotifyPropertyChanged.
 */
package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.AutoOffTime;

public class PacuDeviceSettingsSetup extends SetupGroup
{
	// =============================================

	private IPacuDevice _device;

	private ObservableProperty<AutoOffTime> _autoOffOnBatteryProp;
	private ObservableProperty<AutoOffTime> _autoOffOnPowerProp;

	// =============================================

	public PacuDeviceSettingsSetup(IPacuDevice device, IEventScope eventScope, ILoggerFactory loggerFactory)
	{
		super("Device Settings", eventScope, loggerFactory, EventIDs.Window.DeviceSetupPreviewClosed,
				EventIDs.Window.DeviceSetupClosed);
		_device = device;

		// Both properties share this callback, so changes surface on this group under each
		// property's name.
		IActionT<String> _notifyPropertyChanged = new IActionT<String>()
		{
			@Override
			public void Invoke(String _arg)
			{
				PacuDeviceSettingsSetup.this.NotifyPropertyChanged(_arg);
			}
		};

		_autoOffOnBatteryProp = new ObservableProperty<AutoOffTime>(this, "AutoOffOnBattery", AutoOffTime.class,
				_notifyPropertyChanged);
		// The property is seeded through the getter, so it holds the device's value at the time
		// the page is built.
		_autoOffOnBatteryProp.setValue(getAutoOffOnBattery());

		_autoOffOnPowerProp = new ObservableProperty<AutoOffTime>(this, "AutoOffOnPower", AutoOffTime.class,
				_notifyPropertyChanged);
		_autoOffOnPowerProp.setValue(getAutoOffOnPower());
	}

	// =============================================

	@Override
	public void CommitChanges()
	{
	}

	public AutoOffTime getAutoOffOnBattery()
	{
		return _device.getAutoOffOnBattery();
	}

	/**
	 * This writes only to the device; the observable property keeps the value it was seeded with.
	 */
	public void setAutoOffOnBattery(AutoOffTime autoOffTime)
	{
		_device.setAutoOffOnBattery(autoOffTime);
	}

	public AutoOffTime getAutoOffOnPower()
	{
		return _device.getAutoOffOnPower();
	}

	/**
	 * As with setAutoOffOnBattery, the write goes to the device alone.
	 */
	public void setAutoOffOnPower(AutoOffTime autoOffTime)
	{
		_device.setAutoOffOnPower(autoOffTime);
	}
}
