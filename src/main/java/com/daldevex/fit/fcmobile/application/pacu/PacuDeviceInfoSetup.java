/*
 * Presents a PACU device's identity, firmware version and battery readings as a read-only setup
 * page. The constructor reads the device once to seed observable firmware and battery properties,
 * and each property reports changes through the group's NotifyPropertyChanged. When the firmware
 * is newer than a fixed version, a timer re-reads battery level and status on every tick and
 * pushes them into the same properties. DoDispose stops that timer. The text getters fall back to
 * the localized "NA" string when the device gives no usable value.
 */
package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.ElapsedEventArgs;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.Timer;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.Locale;

public class PacuDeviceInfoSetup extends SetupGroup
{
	// =============================================

	private IPacuDevice _device;
	private ObservableProperty<Version> _firmwareVerProp;
	private ObservableProperty<String> _hardwareVerProp;
	private ObservableProperty<String> _batteryLevelStringProp;
	private ObservableProperty<String> _batteryStatusStringProp;

	private Timer _batteryPollTimer;
	/**
	 * Both flags come from one firmware comparison in the constructor, and each one gates a
	 * separate refresh in the timer handler.
	 */
	private boolean _supportsBatteryInfo, _supportsBatteryStatus;

	// =============================================

	public PacuDeviceInfoSetup(IPacuDevice device, IEventScope eventScope, ILoggerFactory loggerFactory)
	{
		super("Device Information", eventScope, loggerFactory, EventIDs.Window.DeviceSetupPreviewClosed,
				EventIDs.Window.DeviceSetupClosed);
		_device = device;

		// All three properties share this callback, so each change is raised on this group under
		// the property's own name.
		IActionT<String> _notifyPropertyChanged = new IActionT<String>()
		{
			@Override
			public void Invoke(String _arg)
			{
				PacuDeviceInfoSetup.this.NotifyPropertyChanged(_arg);
			}
		};

		_firmwareVerProp = new ObservableProperty<Version>(this, "FirmwareVersion", Version.class, _notifyPropertyChanged);

		// This is read once, and nothing here refreshes the firmware property afterwards.
		_firmwareVerProp.setValue(_device.getCurrentFirmwareVersion());

		_batteryLevelStringProp = new ObservableProperty<String>(this, "BatteryLevelString", String.class, _notifyPropertyChanged);
		// The property is seeded even when polling stays off, so older firmware still shows one
		// reading.
		_batteryLevelStringProp.setValue(getBatteryLevelString());

		_batteryStatusStringProp = new ObservableProperty<String>(this, "BatteryStatusString", String.class,
				_notifyPropertyChanged);
		_batteryStatusStringProp.setValue(getBatteryStatusString());

		// The timer stays idle until Start, and its handler is attached before any Start, so no
		// tick arrives without a handler.
		_batteryPollTimer = new Timer(15000);
		_batteryPollTimer.Elapsed().AddHandler(new IEventHandler()
		{
			@Override
			public void Invoke(Object _sender, EventArgs _e)
			{
				PacuDeviceInfoSetup.this.batteryPollTimer_Elapsed(_sender, (ElapsedEventArgs) _e);
			}
		});

		// CompareTo > 0 requires strictly newer firmware, so a device reporting exactly this
		// version gets no polling.
		_supportsBatteryInfo = _supportsBatteryStatus = _device.getCurrentFirmwareVersion().CompareTo(new Version("1.3.153.2699")) > 0;
		if (_supportsBatteryInfo || _supportsBatteryStatus)
		{
			_batteryPollTimer.Start();
		}
	}

	// =============================================

	private void batteryPollTimer_Elapsed(Object sender, ElapsedEventArgs e)
	{
		// Each tick writes a fresh reading into the property, and that change is what bound views
		// observe.
		if (_supportsBatteryInfo)
		{
			_batteryLevelStringProp.setValue(getBatteryLevelString());
		}
		if (_supportsBatteryStatus)
		{
			_batteryStatusStringProp.setValue(getBatteryStatusString());
		}
	}

	public String getModel()
	{
		return _device.getDisplayName();
	}

	public String getDeviceID()
	{
		String na = RStringResolver.getLocalized("NA");
		String id = _device.getSerialNumber();
		// A null, an empty string or the literal "NA" from the device all become the localized NA
		// text; for example, a serial of "" is shown as the localized "NA".
		if (Utils.IsNullOrEmpty(id) || (id != null && id.equals("NA")))
		{
			id = na;
		}
		return id;
	}

	public String getSerialNumber()
	{
		String na = RStringResolver.getLocalized("NA");
		String sno = _device.getLabel();
		// This applies the same fallback as getDeviceID, but to the device label.
		if (Utils.IsNullOrEmpty(sno) || (sno != null && sno.equals("NA")))
		{
			sno = na;
		}
		return sno;
	}

	public String getHardwareVersion()
	{
		return _device.getHardwareVersion();
	}

	public String getFirmwareVersion()
	{
		// The version is always formatted with four fields, whatever its own precision.
		return _device.getCurrentFirmwareVersion().toString(4);
	}

	public String getBatteryLevelString()
	{
		RStringResolver.getLocalized("NA");
		int batteryLevel = _device.getBatteryLevel();
		double batteryLevelVolts = _device.getBatteryLevelVolts();

		// Locale.US fixes the decimal point; a level of 87 and 3.9 volts gives "87 %, 3.900 V".
		return String.format(Locale.US, "%d %%, %.3f V", batteryLevel, batteryLevelVolts);
	}

	public String getBatteryStatusString()
	{
		String na = RStringResolver.getLocalized("NA");
		String batteryStatus = na;
		BatteryStatus status = _device.getBatteryStatus();
		// A null status leaves the result at the localized "NA".
		if (status != null)
		{
			switch (status)
			{
			case Charging:
				batteryStatus = RStringResolver.getLocalized("Charging");
				break;
			case Discharging:
				batteryStatus = RStringResolver.getLocalized("Discharging");
				break;
			case ChargeComplete:
				batteryStatus = RStringResolver.getLocalized("Fully Charged");
				break;
			case NoBattery:
				batteryStatus = RStringResolver.getLocalized("No Battery");
				break;
			case Error:
				batteryStatus = RStringResolver.getLocalized("Error");
				break;
			// Any status not listed above also keeps "NA".
			default:
				break;
			}
		}
		return batteryStatus;
	}

	@Override
	public void CommitChanges()
	{
	}

	@Override
	protected void DoDispose()
	{
		// A closed page polls no more.
		_batteryPollTimer.Stop();
	}
}
