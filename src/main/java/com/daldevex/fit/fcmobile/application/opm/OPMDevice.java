/*
 * Wraps an OPMDeviceHost power-meter connection as an observable device model. Host properties
 * flow in through one-way bindings and a PropertyChanged handler, and each reading from the host's
 * ReadingReceived event is kept as both the raw current value and a formatted value. User actions
 * are exposed as commands whose Impl methods call the host. A repeating readings timer drives
 * polling: each tick either runs TryUnlock or asks the host for a reading. Initialize waits for a
 * successful unlock when the host requires one, then fills the ascending stored-wavelength lists
 * that the add and remove commands keep in step.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.ICATEvent;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.events.IRaisableEvent;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Timer;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.INotificationService;
import com.daldevex.fit.fcmobile.application.KeepAliveRefs;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.usbpowermeter.DeviceType;
import com.daldevex.fit.usbpowermeter.IReadingValues;
import com.daldevex.fit.usbpowermeter.OPMDeviceHost;
import com.daldevex.fit.usbpowermeter.OPMMessageUtils;
import com.daldevex.fit.usbpowermeter.ReadingValueType;
import com.daldevex.fit.usbpowermeter.StoredWavelength;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeSet;

/**
 * Raises its own PropertyChanged for every ObservableProperty field, because each one is built
 * with a callback that forwards the property name to NotifyPropertyChanged.
 */
public class OPMDevice implements IOPMDevice, INotifyPropertyChanged
{
	// region Static Fields

	protected static ILogger Logger;
	/**
	 * The three loggers are static and are created only by the first instance's constructor. Later
	 * instances reuse them and ignore the logger factory they are given.
	 */
	protected static ILogger PropertyLogger;
	protected static ILogger CommandLogger;

	/**
	 * A release arriving less than this many milliseconds after the press raises the pressed
	 * event. Releases between this and ButtonHoldDurMS raise nothing.
	 */
	private static int BriefButtonPressDurMS = 1000; // one button press is defined
														// as a short press
	private static int ButtonHoldDurMS = 2000; // amount of time for a button press
												// to be defined as a hold

	private static int ReadingsPerSecond = 3;
	/**
	 * 1000 / 3 = 333.33, truncated by the int cast to 333 ms. This is the default ReadingInterval
	 * and the first readings timer period.
	 */
	private static int RequestReadingIntervalMS = (int) (1000f / (float) ReadingsPerSecond);

	/**
	 * MSPerSecond and SecPerMinute turn the milliseconds since the last unlock into whole minutes,
	 * using integer division in readingsTimer_Tick.
	 */
	private static int MSPerSecond = 1000;
	private int SecPerMinute = 60;

	/**
	 * Once this many whole minutes have passed since _lastUnlockTime, a tick re-runs TryUnlock if
	 * the host reports that unlocking is required.
	 */
	private int UnlockIntervalMin = 5;

	// endregion

	// region Fields

	private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();

	/**
	 * The host connection that every query and command goes through. Its events and properties
	 * drive most of this object's state.
	 */
	protected OPMDeviceHost _device;
	/**
	 * Cached firmware version and raw serial number. Null means not yet fetched; TryUnlockImpl and
	 * InitDeviceInfo query the host only while they are null.
	 */
	private Version _firmwareVersion;
	private byte[] _serialNumber;
	/**
	 * When null or empty, getDisplayName derives a name from the device type.
	 */
	protected ObservableProperty<String> _displayName;
	private ObservableProperty<Boolean> _isInitialized;
	private ObservableProperty<Boolean> _isUnlocked;
	// Prevent reentry
	private boolean _unlockInProgress;
	/**
	 * Starts at the epoch, so on the first tick the unlock interval already counts as exceeded.
	 */
	private Date _lastUnlockTime;
	/**
	 * A null or Unknown value makes getDeviceType query the host again on the next call.
	 */
	private DeviceType _deviceType;
	/**
	 * A change handler registered in the constructor copies each new value into the readings timer
	 * period.
	 */
	private ObservableProperty<Double> _readingInterval;
	private ObservableProperty<FormattedReadingValue> _currentFormattedReading;
	private ObservableProperty<IReadingValues> _currentReadingValues;
	protected ObservableProperty<PowerUnits> _units;
	private ObservableProperty<Integer> _wavelength;
	private ObservableProperty<Boolean> _isAutoWavelength;
	/**
	 * The stored-wavelength lists are kept in the same ascending order, so index i in both refers
	 * to the same wavelength. Callers only get the read-only wrappers.
	 */
	private ObservableCollection<Integer> _storedWavelengths;
	private ObservableCollection<StoredWavelength> _storedWavelengthInfo;
	private ReadOnlyObservableCollection<Integer> _readOnlyStoredWavelengths;
	private ReadOnlyObservableCollection<StoredWavelength> _readOnlyStoredWavelengthInfo;
	/**
	 * Replaced as a whole by RequestStoredReadingsImpl and emptied by ClearStoredReadingsImpl.
	 */
	private ObservableCollection<IReadingValues> _storedReadings;
	private ReadOnlyObservableCollection<IReadingValues> _readOnlyStoredReadings;
	private ObservableProperty<Double> _threshold;
	private ObservableProperty<Boolean> _isPermPowerMode;
	/**
	 * While true, StartReadingsImpl refuses to start the timer. It is updated from each reading's
	 * aux info and by SetAreReadingsFrozen.
	 */
	private ObservableProperty<Boolean> _areReadingsFrozen;

	// Commands
	private CATActionCommand _initialize;
	private CATActionCommand _tryUnlock;
	/**
	 * The start and stop commands have their can-execute base values flipped together, so only one
	 * of them is enabled at a time.
	 */
	protected CATActionCommand _startReadings;
	protected CATActionCommand _stopReadings;
	protected CATActionCommandT<PowerUnits> _setUnits;
	private CATActionCommand _setReference;
	private CATActionCommandT<Integer> _setWavelength;
	private CATActionCommandT<Boolean> _setIsAutoWavelength;
	private CATActionCommandT<TreeSet<Integer>> _addStoredWavelengths;
	private CATActionCommandT<TreeSet<Integer>> _removeStoredWavelengths;
	private CATActionCommandT<TreeSet<StoredWavelength>> _updateWavelengthInfo;
	private CATActionCommand _requestStoredReadings;
	private CATActionCommand _clearedStoredReadings;
	private CATActionCommandT<Double> _setThreshold;
	private CATActionCommandT<Boolean> _setPermPowerMode;

	// Timers and Events
	protected Timer _readingsTimer;
	/**
	 * Armed on each press and disabled on release or after firing once. If it fires while the
	 * button is still down, the held event is raised.
	 */
	private Timer _btnHeldTimer;
	private IRaisableEvent _buttonPressedEvent;
	private IRaisableEvent _buttonHeldEvent;

	protected String _shortName;
	/**
	 * Set on press and read on release to time the press. The flag tells the held timer whether
	 * the button is still down.
	 */
	private Date _btnPressTime;
	private boolean _isBtn1Pressed;

	private IApplicationStatus _appStatus;
	private INotificationService _notifications;

	/**
	 * Hex form of _serialNumber. Its hashCode is used as the notification id that is cancelled
	 * when no stored readings remain and on Dispose.
	 */
	private String _serialNumberString;
	private CATActionCommandT<Boolean> _setAreReadingsFrozen;

	// endregion

	// region Constructors
	public OPMDevice(OPMDeviceHost device, ILoggerFactory loggerFactory, IEventScope eventScope,
			IApplicationStatus appStatus, INotificationService notifications)
	{
		// Epoch time, used as the initial _lastUnlockTime.
		Date minTime = new Date();
		minTime.setTime(0);

		// Passed to every ObservableProperty below, so their changes surface through this object's
		// PropertyChanged.
		IActionT<String> notifyPropertyChanged = new IActionT<String>()
		{
			public void Invoke(String item)
			{
				NotifyPropertyChanged(item);
			}

		};

		// Member Initialization
		if (Logger == null)
		{
			Logger = loggerFactory.CreateLogger("OPMDevice");
			PropertyLogger = loggerFactory.CreateLogger("OPMDevice.Property");
			CommandLogger = loggerFactory.CreateLogger("OPMDevice.Command");
		}

		_device = device;
		_displayName = new ObservableProperty<String>(this, "DisplayName", String.class, notifyPropertyChanged,
				PropertyLogger);
		_isInitialized = new ObservableProperty<Boolean>(this, "IsInitialized", Boolean.class, notifyPropertyChanged,
				PropertyLogger, (Boolean) false);
		_isUnlocked = new ObservableProperty<Boolean>(this, "IsUnlocked", Boolean.class, notifyPropertyChanged,
				PropertyLogger, (Boolean) false);
		_unlockInProgress = false;
		_lastUnlockTime = minTime;
		// The device type is read from the host once here. Later lookups only re-query while it is
		// Unknown.
		_deviceType = _device.getDeviceType();
		_readingInterval = new ObservableProperty<Double>(this, "ReadingInterval", Double.class, notifyPropertyChanged,
				PropertyLogger, (double) RequestReadingIntervalMS);
		// _readingsTimer is assigned further down in this constructor, so ReadingInterval must not
		// change before that point.
		_readingInterval.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
		{
			public void Invoke(Object sender, PropertyChangedEventArgs e)
			{
				_readingsTimer.setInterval(_readingInterval.getValue().intValue());
			}
		});
		_currentFormattedReading = new ObservableProperty<FormattedReadingValue>(this, "CurrentFormattedReading",
				FormattedReadingValue.class, notifyPropertyChanged, null);
		_currentReadingValues = new ObservableProperty<IReadingValues>(this, "CurrentReadingValues",
				IReadingValues.class, notifyPropertyChanged, null);
		_units = new ObservableProperty<PowerUnits>(this, "Units", PowerUnits.class, notifyPropertyChanged,
				PropertyLogger, PowerUnits.dBm);
		_wavelength = new ObservableProperty<Integer>(this, "Wavelength", Integer.class, notifyPropertyChanged,
				PropertyLogger, new Integer(0));
		_isAutoWavelength = new ObservableProperty<Boolean>(this, "IsAutoWavelengthMode", Boolean.class,
				notifyPropertyChanged, PropertyLogger, new Boolean(false));
		_storedWavelengths = new ObservableCollection<Integer>();
		_storedWavelengthInfo = new ObservableCollection<StoredWavelength>();
		_readOnlyStoredWavelengths = new ReadOnlyObservableCollection<Integer>(_storedWavelengths);
		_readOnlyStoredWavelengthInfo = new ReadOnlyObservableCollection<StoredWavelength>(_storedWavelengthInfo);
		_storedReadings = new ObservableCollection<IReadingValues>();
		_readOnlyStoredReadings = new ReadOnlyObservableCollection<IReadingValues>(_storedReadings);
		_threshold = new ObservableProperty<Double>(this, "Threshold", Double.class, notifyPropertyChanged,
				PropertyLogger, new Double(0));
		_isPermPowerMode = new ObservableProperty<Boolean>(this, "IsPermPowerMode", Boolean.class, notifyPropertyChanged,
				PropertyLogger);
		_areReadingsFrozen = new ObservableProperty<Boolean>(this, "AreReadingsFrozen", Boolean.class,
				notifyPropertyChanged, PropertyLogger);

		// Initialize Commands
		_initialize = new CATActionCommand(this, "Initialize", new IAction()
		{
			public void Invoke()
			{
				InitializeImpl();
			}

		}, CommandLogger);
		_tryUnlock = new CATActionCommand(this, "TryUnlock", new IAction()
		{
			public void Invoke()
			{
				TryUnlockImpl();
			}
		}, CommandLogger);
		_startReadings = new CATActionCommand(this, "StartReadings", new IAction()
		{
			public void Invoke()
			{
				StartReadingsImpl();
			}
		}, CommandLogger);
		_stopReadings = new CATActionCommand(this, "StopReadings", new IAction()
		{
			public void Invoke()
			{
				StopReadingsImpl();
			}
		}, CommandLogger);
		_setUnits = new CATActionCommandT<PowerUnits>(this, "SetUnits", new IActionT<PowerUnits>()
		{
			public void Invoke(PowerUnits value)
			{
				SetUnitsImpl(value);
			}
		}, CommandLogger);
		_setReference = new CATActionCommand(this, "SetReference", new IAction()
		{
			public void Invoke()
			{
				SetReferenceImpl();
			}
		}, CommandLogger);
		_setWavelength = new CATActionCommandT<Integer>(this, "SetWavelength", new IActionT<Integer>()
		{
			public void Invoke(Integer value)
			{
				SetWavelengthImpl(value);
			}
		}, CommandLogger);
		_setIsAutoWavelength = new CATActionCommandT<Boolean>(this, "SetIsAutoWavelengthMode", new IActionT<Boolean>()
		{
			public void Invoke(Boolean value)
			{
				SetIsAutoWavelengthImpl(value);
			}
		}, CommandLogger);
		_addStoredWavelengths = new CATActionCommandT<TreeSet<Integer>>(this, "AddStoredWavelengths",
				new IActionT<TreeSet<Integer>>()
				{
					public void Invoke(TreeSet<Integer> value)
					{
						AddStoredWavelengthsImpl(value);
					}
				}, CommandLogger);
		_removeStoredWavelengths = new CATActionCommandT<TreeSet<Integer>>(this, "RemoveStoredWavelengths",
				new IActionT<TreeSet<Integer>>()
				{
					public void Invoke(TreeSet<Integer> value)
					{
						RemoveStoredWavelengthsImpl(value);
					}
				}, CommandLogger);
		_updateWavelengthInfo = new CATActionCommandT<TreeSet<StoredWavelength>>(this, "UpdateStoredWavelength",
				new IActionT<TreeSet<StoredWavelength>>()
				{
					public void Invoke(TreeSet<StoredWavelength> value)
					{
						UpdateStoredWavelengthImpl(value);
					}
				}, CommandLogger);
		_requestStoredReadings = new CATActionCommand(this, "RequestStoredReadings", new IAction()
		{
			public void Invoke()
			{
				RequestStoredReadingsImpl();
			}
		}, CommandLogger);
		_clearedStoredReadings = new CATActionCommand(this, "ClearStoredReadings", new IAction()
		{
			public void Invoke()
			{
				ClearStoredReadingsImpl();
			}
		}, CommandLogger);
		_setThreshold = new CATActionCommandT<Double>(this, "SetThreshold", new IActionT<Double>()
		{
			public void Invoke(Double value)
			{
				SetThresholdImpl(value);
			}
		}, CommandLogger);
		_setPermPowerMode = new CATActionCommandT<Boolean>(this, "SetPermPowerMode", new IActionT<Boolean>()
		{
			public void Invoke(Boolean value)
			{
				SetPermPowerModeImpl(value);
			}
		}, CommandLogger);

		// Bindings
		Binding binder = new Binding(_device, "IsUnlocked", _isUnlocked, "Value", BindingMode.OneWay, null);
		// Each binding copies a host property one-way into the matching observable's Value. It is
		// handed to KeepAliveRefs together with this object.
		KeepAliveRefs.Add(this, binder);
		Binding binder1 = new Binding(_device, "AutoWavelengthMode", _isAutoWavelength, "Value", BindingMode.OneWay,
				null);
		KeepAliveRefs.Add(this, binder1);
		Binding binder2 = new Binding(_device, "Wavelength", _wavelength, "Value", BindingMode.OneWay, null);
		KeepAliveRefs.Add(this, binder2);
		// PowerChek devices get no threshold binding, so their Threshold is only set by
		// InitializeImpl reading it from the host.
		if (_deviceType != DeviceType.PowerChek)
		{
			Binding binder3 = new Binding(_device, "Threshold", _threshold, "Value", BindingMode.OneWay, null);
			KeepAliveRefs.Add(this, binder3);
		}

		// Timers and Events
		_readingsTimer = new Timer(_readingInterval.getValue().intValue());
		_readingsTimer.Elapsed().AddHandler(new IEventHandler()
		{
			public void Invoke(Object sender, EventArgs e)
			{
				OPMDevice.this.readingsTimer_Tick(sender, e);
			}
		});
		// Stop starts disabled because the readings timer has not been started yet.
		_stopReadings.getCanExecuteStrategy().setBaseValue(false);
		// Every reading pushed by the host updates the frozen flag and the current reading values.
		_device.ReadingReceived().AddHandler(new IEventHandlerT<EventArgsT<IReadingValues>>()
		{
			public void Invoke(Object sender, EventArgsT<IReadingValues> e)
			{
				OPMDevice.this.device_ReadingReceived(e.getValue());
			}
		});
		_device.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
		{
			public void Invoke(Object sender, PropertyChangedEventArgs e)
			{
				OPMDevice.this.device_PropertyChanged(sender, e);
			}
		});

		// The press and release handlers ignore the Boolean the host passes and only record
		// timing.
		_device.ButtonPressed().AddHandler(new IActionT<Boolean>()
		{

			public void Invoke(Boolean e)
			{
				device_ButtonPressed();
			}

		});
		_device.ButtonReleased().AddHandler(new IActionT<Boolean>()
		{

			public void Invoke(Boolean e)
			{
				device_ButtonReleased();
			}

		});

		// Created disabled. device_ButtonPressed arms it, and the first firing disables it again.
		_btnHeldTimer = new Timer(ButtonHoldDurMS);
		_btnHeldTimer.setEnabled(false);
		_btnHeldTimer.Elapsed().AddHandler(new IEventHandler()
		{

			public void Invoke(Object sender, EventArgs e)
			{
				btnHeldTimer_Elapsed(sender, e);
			}
		});

		// Event Scope
		_buttonPressedEvent = (eventScope.getRaisableEvent(EventIDs.Application.OPMButtonPressed));
		_buttonHeldEvent = (eventScope.getRaisableEvent(EventIDs.Application.OPMButtonHeld));
		_appStatus = appStatus;
		_notifications = notifications;

		// SetUnitsImpl, SetReferenceImpl and SetWavelengthImpl execute this command to unfreeze
		// readings after a change.
		_setAreReadingsFrozen = new CATActionCommandT<Boolean>(this, "SetAreReadingsFrozen", new IActionT<Boolean>()
		{

			public void Invoke(Boolean value)
			{
				SetAreReadingsFrozen(value);
			}
		}, CommandLogger);
	}

	// endregion

	// region INotifyPropertyChanged Implementation
	public IPropertyChangedEvent PropertyChanged()
	{
		return _propertyChanged;
	}

	/**
	 * Raises _propertyChanged once for the given name, with this object as the sender.
	 */
	protected void NotifyPropertyChanged(String propertyName)
	{

		PropertyChangedEventArgs args = new PropertyChangedEventArgs(propertyName);
		_propertyChanged.Invoke(this, args);

	}

	// endregion

	// region Event Handlers

	private void device_ButtonPressed()
	{

		// The press time lets the release handler measure the press. The flag and the armed timer
		// let a long press raise the held event before release.
		_btnPressTime = new Date();
		_btnHeldTimer.setEnabled(true);
		_isBtn1Pressed = true;
	}

	private void device_ButtonReleased()
	{
		// Example: a release 600 ms after the press gives 600 < 1000, so the pressed event is
		// raised. A release at 1500 ms raises nothing. A release at 2500 ms raises nothing either,
		// because the held timer already raised held at about 2000 ms.
		Date btnReleaseTime = new Date();
		_isBtn1Pressed = false;
		_btnHeldTimer.setEnabled(false);
		if ((btnReleaseTime.getTime() - _btnPressTime.getTime()) < BriefButtonPressDurMS)
		{
			Logger.Debug("Raising ButtonPressed Event...");
			_buttonPressedEvent.RaiseEvent(this, null);
		}

	}

	/**
	 * Disabling first makes the timer fire at most once per press. The held event is raised only
	 * if no release has arrived in the meantime.
	 */
	private void btnHeldTimer_Elapsed(Object sender, EventArgs e)
	{
		_btnHeldTimer.setEnabled(false);
		if (_isBtn1Pressed)
		{
			Logger.Debug("Raising ButtonHeld Event...");
			_buttonHeldEvent.RaiseEvent(this, null);
		}
	}

	/**
	 * Keeps Units in step with the host's reference mode. Entering ref mode switches Units to dB,
	 * and leaving it while in dB switches back to dBm. Other units are left alone when not in ref
	 * mode. This cannot bounce back and forth: with ref mode on, Execute(dB) sets the units, and
	 * SetUnitsImpl then finds ref mode already on and leaves it. An unlock report runs Initialize,
	 * which does nothing once initialized.
	 */
	protected void device_PropertyChanged(Object sender, PropertyChangedEventArgs e)
	{
		if (e.getPropertyName().equals("IsInRefMode"))
		{
			if (_device.getIsInRefMode() && getUnits() != PowerUnits.dB)
			{
				getSetUnits().Execute(PowerUnits.dB);

			}
			else if (!_device.getIsInRefMode() && getUnits() == PowerUnits.dB)
			{
				getSetUnits().Execute(PowerUnits.dBm);

			}
		}
		else if (e.getPropertyName().equals("IsUnlocked") && getIsUnlocked())
		{
			getInitialize().Execute();

		}
	}

	// endregion

	// region Private Methods

	private void readingsTimer_Tick(Object sender, EventArgs e)
	{
		// Each tick either unlocks or polls, never both. An unlock runs when the host is locked,
		// or when at least 5 whole minutes have passed and the host needs unlocking. Example:
		// 299999 ms gives 299 s, then 4 min, so it polls; 300000 ms gives 5 min, so it unlocks.
		// _lastUnlockTime is reset before the attempt, so the five-minute clock restarts even if
		// the unlock fails. A still-locked host is retried on every tick.
		boolean isLocked = (!_device.getIsUnlocked() ? true : false);
		boolean unlockIntervalExceeded = (((new Date().getTime() - _lastUnlockTime.getTime()) / MSPerSecond
				/ SecPerMinute) >= UnlockIntervalMin ? true : false);
		boolean performUnlock = _device.PerformUnlock();

		if (isLocked || (unlockIntervalExceeded && performUnlock))
		{
			_lastUnlockTime = new Date();
			Logger.Debug("Unlock is necessary");
			getTryUnlock().ExecuteNow();
		}
		else
		{
			_device.RequestReadingValues();
		}
	}

	// endregion

	// region IOPMDevice Implementation
	public String getName()
	{
		return _device.getName();
	}

	public boolean getIsConnected()
	{
		return _device.getIsConnected();
	}

	public String getDisplayName()
	{
		// With no name set, one is derived. ORCA devices use the model info plus " (OPM)". Other
		// types use the type name with underscores turned into hyphens, after querying the host
		// first if the type is Unknown. All hyphens then become U+2011 non-breaking hyphens. The
		// result is cached as _shortName and stored without notifying listeners.
		String displayName = _displayName.getValue();
		if (displayName == null || displayName.isEmpty())
		{
			if (_deviceType == DeviceType.ORCA)
				displayName = _device.getModelInfo() + " (OPM)";
			else
			{
				if (_deviceType == DeviceType.Unknown)
				{
					// The Ref starts at the current type and receives the host's answer. A null
					// answer falls back to Unknown just below.
					Ref<DeviceType> deviceTypeRef = new Ref<DeviceType>(_deviceType);
					_device.GetDeviceType(1000, deviceTypeRef);

					// *TODO Device Timeout
					_deviceType = deviceTypeRef.item;
				}
				if (_deviceType == null)
					_deviceType = DeviceType.Unknown;
				displayName = _deviceType.toString().replace('_', '-');
			}
			// non-breaking hyphen
			displayName = displayName.replace('-', (char) 0x2011);
			_shortName = displayName;
			_displayName.SetValueWithoutNotify(displayName);
		}
		return _displayName.getValue();
	}

	public String getShortName()
	{
		// If a non-empty name was set before any name was derived, getDisplayName derives nothing
		// and this returns null.
		if (_shortName == null)
			getDisplayName();
		return _shortName;
	}

	/**
	 * Setting null or an empty string makes the next getDisplayName derive a name again.
	 */
	public void setDisplayName(String value)
	{
		_displayName.setValue(value);
	}

	@Override
	public String toString()
	{
		return getDisplayName();
	}

	/**
	 * Fills the cached device info, each item only when missing: type, display name, firmware
	 * version and serial number. A null host answer leaves the field null, so a later call retries
	 * it. It ends by importing stored readings at once if the device type is in OPMImportSetup's
	 * supported set.
	 */
	public void InitDeviceInfo()
	{
		if (_deviceType == DeviceType.Unknown)
		{
			Ref<DeviceType> deviceTypeRef = new Ref<DeviceType>();
			_device.GetDeviceType(1000, deviceTypeRef);// TODO Device timeout constants
			_deviceType = deviceTypeRef.item;
		}
		if (_deviceType == null)
			_deviceType = DeviceType.Unknown;

		String displayName = _displayName.getValue();
		if (displayName == null || displayName.isEmpty())
		{
			// getDisplayName stores the derived name silently. Passing it through setValue here
			// uses the notifying path instead.
			_displayName.setValue(getDisplayName());
		}

		if (_firmwareVersion == null)
		{
			Ref<Version> firmwareVersionRef = new Ref<Version>();
			_device.GetFirmwareVersion(1000, firmwareVersionRef);// TODO Device timeout constants
			_firmwareVersion = firmwareVersionRef.item;
		}
		if (_serialNumber == null)
		{
			Ref<byte[]> serialNumberRef = new Ref<byte[]>();
			_device.GetSerialNumber(serialNumberRef);
			_serialNumber = serialNumberRef.item;
		}
		// The hex serial string is only computed once a serial number is known, so it stays null
		// until then.
		if (_serialNumber != null)
			_serialNumberString = OPMMessageUtils.byteArrayToHexString(_serialNumber);

		DeviceType type = getDeviceType();

		if (OPMImportSetup.OPMSupportsImport.contains(type))
		{
			getRequestStoredReadings().ExecuteNow();
		}
	}

	public ICATCommand getInitialize()
	{
		return _initialize;
	}

	/**
	 * Does nothing once IsInitialized is true. When the host requires unlocking, it requests the
	 * firmware version and runs TryUnlock synchronously. If still locked, it returns with
	 * IsInitialized false, and a later IsUnlocked report re-runs Initialize through
	 * device_PropertyChanged. Hosts that need no unlock go straight to reading wavelengths.
	 */
	protected void InitializeImpl()
	{
		if (!getIsInitialized())
		{
			Logger.Info("Initializing OPM");
			if (_device.PerformUnlock())
			{
				_device.RequestFirmwareVersion();

				// Try to unlock
				getTryUnlock().ExecuteNow();

				if (!getIsUnlocked())
				{
					Logger.Warn("OPM Locked");
					return;
				}
			}

			Logger.Info("OPM Unlocked");

			// If wavelength retrieval fails within its 3000 timeout argument, both lists stay
			// empty but initialization still completes.
			Ref<ArrayList<StoredWavelength>> listInfo = new Ref<ArrayList<StoredWavelength>>();

			Logger.Info("Retrieving Wavelengths");

			// Retrieve info about wavelengths
			if (_device.GetStoredWavelengths(3000, listInfo))
			{
				// sort the wavelengths
				Collections.sort(listInfo.item, new Comparator<StoredWavelength>()
				{
					public int compare(StoredWavelength lhs, StoredWavelength rhs)
					{
						return lhs.getWavelength() - rhs.getWavelength();
					}
				});
				// Sorting before both lists are filled from the same sequence keeps their indices
				// aligned and ascending, which AddStoredWavelengthsImpl's insertion search relies
				// on.
				_storedWavelengthInfo.addAll(listInfo.item);

				Logger.Info("Listing wavelengths");

				for (StoredWavelength waveInfo : listInfo.item)
				{
					Logger.Info("Found wavelength " + waveInfo.getWavelength());
					_storedWavelengths.add(waveInfo.getWavelength());
				}
			}

			// Get other device info

			_threshold.setValue(_device.getThreshold());

			// Set last, so listeners of IsInitialized already see the wavelengths and threshold
			// filled in.
			_isInitialized.setValue(true);

			Logger.Info("Initializing OPM Finished");
		}
	}

	public boolean getIsInitialized()
	{
		return _isInitialized.getValue();
	}

	public boolean getIsUnlocked()
	{
		return _isUnlocked.getValue();
	}

	public ICATCommand getTryUnlock()
	{
		return _tryUnlock;
	}

	/**
	 * _unlockInProgress blocks re-entry while an attempt runs. Every return after it is set goes
	 * through TryUnlockImplDone to clear it again. The method returns immediately when the host
	 * needs no unlock.
	 */
	private void TryUnlockImpl()
	{
		// Prevent re-entrance
		if (_unlockInProgress)
		{
			Logger.Debug("Re-Entrance Blocked");
			return;
		}

		if (!_device.PerformUnlock())
		{
			return;
		}

		_unlockInProgress = true;

		// The firmware version is fetched only when it is not cached. A failed or empty answer
		// ends the attempt.
		if (_firmwareVersion == null)
		{

			Ref<Version> version = new Ref<Version>(null);
			if (!_device.GetFirmwareVersion(1000, version) || version.item == null)
			{
				Logger.Warn("Could not retrieve version info!");
				TryUnlockImplDone();
				return;
			}
			else
			{
				_firmwareVersion = version.item;
			}
		}
		// Firmware below 0.51 is refused for every type except PowerChek. The cached version is
		// cleared, so the next attempt fetches it again.
		if (Version.lessThan(_firmwareVersion, new Version("0.51")) && _deviceType != DeviceType.PowerChek)
		{
			Logger.Warn("Firmware " + _firmwareVersion.toString() + " is older than 0.51!");
			_firmwareVersion = null;
			TryUnlockImplDone();
			return;
		}
		if (_firmwareVersion != null)
		{
			Logger.Debug("Firmware " + _firmwareVersion.toString());
		}

		// The serial number is fetched on every attempt and replaces the cached bytes. A failure
		// ends the attempt before the host unlock is tried.
		Ref<byte[]> serialNumberRef = new Ref<byte[]>();
		if (!_device.GetSerialNumber(serialNumberRef))
		{
			Logger.Warn("GetSerialNo timed out!");
			TryUnlockImplDone();
			return;
		}
		else
			_serialNumber = serialNumberRef.item;

		// Success is judged by the host's own IsUnlocked after the call. Only a success restarts
		// the unlock clock.
		_device.TryUnlock();

		if (_device.getIsUnlocked())
		{
			_lastUnlockTime = new Date();
			Logger.Debug("Device Is Unlocked");
		}
		else
		{
			Logger.Error("** Device Not Unlocked! **");
		}

		TryUnlockImplDone();
	}

	private void TryUnlockImplDone()
	{
		_unlockInProgress = false;
	}

	public DeviceType getDeviceType()
	{
		// Unknown is never cached as final, so an Unknown device is queried again on every call. A
		// null answer is stored as Unknown.
		if (_deviceType == null || _deviceType == DeviceType.Unknown)
		{
			Ref<DeviceType> deviceTypeRef = new Ref<DeviceType>(_deviceType);
			_device.GetDeviceType(1000, deviceTypeRef);

			// *TODO Device Timeout

			_deviceType = deviceTypeRef.item;
			if (_deviceType == null)
				_deviceType = DeviceType.Unknown;
		}

		return _deviceType;
	}

	public Version getFirmwareVersion()
	{
		return _firmwareVersion;
	}

	public byte[] getSerialNumber()
	{
		return _serialNumber;
	}

	public String getSerialNumberString()
	{
		return _serialNumberString;
	}

	public double getReadingInterval()
	{
		return _readingInterval.getValue();
	}

	/**
	 * The ReadingInterval change handler applies the new value to the readings timer period,
	 * truncated to int milliseconds.
	 */
	public void setReadingInterval(double value)
	{
		_readingInterval.setValue(value);
	}

	/**
	 * Subscribers attach directly to the host's event, so they receive raw readings, not the
	 * formatted values kept here.
	 */
	public IEventHandlerTEvent<EventArgsT<IReadingValues>> ReadingReceived()
	{
		return _device.ReadingReceived();
	}

	public FormattedReadingValue getCurrentFormattedReading()
	{
		return _currentFormattedReading.getValue();
	}

	public IReadingValues getCurrentReadingValues()
	{
		return _currentReadingValues.getValue();
	}

	public ICATCommand getStartReadings()
	{
		return _startReadings;
	}

	/**
	 * Refused while readings are frozen. Otherwise it starts the timer and swaps which of start
	 * and stop can execute.
	 */
	protected void StartReadingsImpl()
	{
		if (!_areReadingsFrozen.getValue())
		{
			_readingsTimer.Start();
			_startReadings.getCanExecuteStrategy().setBaseValue(false);
			_stopReadings.getCanExecuteStrategy().setBaseValue(true);
		}
	}

	public ICATCommand getStopReadings()
	{
		return _stopReadings;
	}

	/**
	 * Unlike start, stopping ignores the frozen flag.
	 */
	protected void StopReadingsImpl()
	{
		_readingsTimer.Stop();
		_startReadings.getCanExecuteStrategy().setBaseValue(true);
		_stopReadings.getCanExecuteStrategy().setBaseValue(false);
	}

	public PowerUnits getUnits()
	{
		return _units.getValue();
	}

	public ICATCommandT<PowerUnits> getSetUnits()
	{
		return _setUnits;
	}

	/**
	 * dB is tied to the host's reference mode: choosing dB turns ref mode on, and any other unit
	 * turns it off. Each change is made only when the mode differs, which stops
	 * device_PropertyChanged from switching units back. Ending with an unfreeze also restarts
	 * readings through SetAreReadingsFrozen.
	 */
	protected void SetUnitsImpl(PowerUnits units)
	{
		// Set the units
		_units.setValue(units);
		if (units == PowerUnits.dB && !_device.getIsInRefMode())
		{
			_device.SetRefMode(true);
		}
		else if (units != PowerUnits.dB && _device.getIsInRefMode())
		{
			_device.SetRefMode(false);
		}
		// If the reading is frozen unfreeze it after a units change
		_setAreReadingsFrozen.Execute(false);
	}

	public ICATCommand getSetReference()
	{
		return _setReference;
	}

	/**
	 * With no current reading, nothing happens. If the reading is not Valid, readings are only
	 * unfrozen. If it is Valid, the host takes the reference, and switching to dB puts it in ref
	 * mode and unfreezes readings.
	 */
	private void SetReferenceImpl()
	{
		// Set the reference and then set the units

		// Make sure we have a valid reading from which to set the reference
		FormattedReadingValue curReading = getCurrentFormattedReading();

		if (curReading != null)
		{
			if (curReading.getSource().getReadingType() != ReadingValueType.Valid)
			{
				// No reference is set so treat this like a units change
				_setAreReadingsFrozen.Execute(false);
			}
			else
			{
				_device.SetReference();
				getSetUnits().Execute(PowerUnits.dB);
			}
		}
	}

	public int getWavelength()
	{
		return _wavelength.getValue();
	}

	public ICATCommandT<Integer> getSetWavelength()
	{
		return _setWavelength;
	}

	/**
	 * Auto-wavelength mode is switched off before a fixed wavelength is set. The Wavelength and
	 * auto-mode observables then follow through their bindings, not from here.
	 */
	private void SetWavelengthImpl(int wav)
	{
		if (_device.getAutoWavelengthMode())
		{
			_device.setAutoWavelengthMode(false);
		}
		_device.setWavelength(wav);
		// If the readings are frozen unfreeze them
		_setAreReadingsFrozen.Execute(false);
	}

	public boolean getIsAutoWavelengthMode()
	{
		return _isAutoWavelength.getValue();
	}

	public ICATCommandT<Boolean> getSetIsAutoWavelengthMode()
	{
		return _setIsAutoWavelength;
	}

	private void SetIsAutoWavelengthImpl(boolean value)
	{
		_device.setAutoWavelengthMode(value);
	}

	/**
	 * Only sets the flag. The readings timer is not started or stopped, unlike the
	 * SetAreReadingsFrozen command.
	 */
	public void setAreReadingsFrozen(boolean value)
	{
		_areReadingsFrozen.setValue(value);
	}

	public boolean getAreReadingsFrozen()
	{
		return _areReadingsFrozen.getValue();
	}

	public ICATCommandT<Boolean> getSetAreReadingsFrozen()
	{
		return _setAreReadingsFrozen;
	}

	/**
	 * The flag must be written before Start runs, or StartReadingsImpl would still see readings as
	 * frozen and refuse to start.
	 */
	private void SetAreReadingsFrozen(boolean value)
	{
		_areReadingsFrozen.setValue(value);
		if (value)
			_stopReadings.Execute();
		else
			_startReadings.Execute();
	}

	public ReadOnlyObservableCollection<StoredWavelength> getStoredWavelengthInfo()
	{
		return _readOnlyStoredWavelengthInfo;
	}

	public ReadOnlyObservableCollection<Integer> getStoredWavelengths()
	{
		return _readOnlyStoredWavelengths;
	}

	public ICATCommandT<TreeSet<Integer>> getAddStoredWavelengths()
	{
		return _addStoredWavelengths;
	}

	/**
	 * Adds at most (max minus current count) wavelengths, smallest first, and consumes the given
	 * set as it goes. A negative difference adds nothing. Example: max 8, 6 stored, wavs {1310,
	 * 1490, 1550} gives numToAdd 2, so 1310 and 1490 are tried and {1550} is left. Host failures
	 * are only logged.
	 */
	private void AddStoredWavelengthsImpl(TreeSet<Integer> wavs)
	{

		// don't add more than max number of wavelengths allotted by the OPM
		int numToAdd = Math.min(getMaxAllowableStoredWavelengths() - _storedWavelengths.getCount(), wavs.size());
		for (int i = 0; i < numToAdd; i++)
		{
			int wav = wavs.first();
			Boolean success = _device.AddStoredWavelength(wav);
			if (success)
			{
				int size = _storedWavelengths.size();
				if (size > 0)
				{
					// Both flags are sticky. The scan stops at the first j where some entry so far
					// is <= wav and entry j is >= wav. Example: [1310, 1550] with 1490 gives index
					// 1. With 1000, lessThan never becomes true, so it inserts at 0. With 1600, it
					// appends. A duplicate 1310 is inserted as a second copy at index 0.
					boolean lessThan = false;
					boolean greaterThan = false;
					int index = 0;
					// Array is arranged in numerical order so figure out the
					// order to insert this wav
					for (int j = 0; j < size; j++)
					{
						if (_storedWavelengths.get(j) <= wav)
						{
							lessThan = true;
						}
						if (_storedWavelengths.get(j) >= wav)
						{
							greaterThan = true;
						}
						if (lessThan && greaterThan)
						{
							index = j;
							break;
						}
					}
					// Larger than every stored wavelength: append at the end
					if (lessThan && !greaterThan)
					{
						_storedWavelengths.add(wav);
						_storedWavelengthInfo.add(new StoredWavelength(wav));
					}
					else
					{
						_storedWavelengths.add(index, wav);
						_storedWavelengthInfo.add(index, new StoredWavelength(wav));
					}
				}
				else
				{
					_storedWavelengths.add(wav);
					_storedWavelengthInfo.add(new StoredWavelength(wav));
				}

			}
			else
				Logger.Warn("Failed to add wavelength " + wav);
			// The attempted value is removed whether or not the host accepted it, so the next
			// first() returns the next smallest value.
			wavs.remove(wav);
		}
	}

	public ICATCommandT<TreeSet<Integer>> getRemoveStoredWavelengths()
	{
		return _removeStoredWavelengths;
	}

	/**
	 * Each wavelength the host deletes is removed from both lists, and the info entry is found by
	 * wavelength value. The call boxes wav so that remove(Object) deletes the first equal element
	 * rather than the element at that index. The given set is not modified.
	 */
	private void RemoveStoredWavelengthsImpl(TreeSet<Integer> wavs)
	{

		for (int wav : wavs)
		{
			Boolean success = _device.DelStoredWavelength(wav);
			if (success)
			{
				_storedWavelengths.remove(Integer.valueOf(wav));

				int index = -1;
				for (int i = 0; i < _storedWavelengthInfo.size(); i++)
				{
					if (_storedWavelengthInfo.get(i).getWavelength() == wav)
					{
						index = i;
					}
				}
				if (index >= 0)
				{
					_storedWavelengthInfo.remove(index);
				}
			}
			else
				Logger.Warn("Failed to remove wavelength " + wav);
		}
	}

	public ICATCommandT<TreeSet<StoredWavelength>> getUpdateWavelengthInfo()
	{
		return _updateWavelengthInfo;
	}

	/**
	 * After the host accepts an update, the matching entry is found with indexOf, using
	 * StoredWavelength's own equality, and replaced. Entries that are not found are not added.
	 */
	private void UpdateStoredWavelengthImpl(TreeSet<StoredWavelength> waveInfos)
	{
		for (StoredWavelength waveInfo : waveInfos)
		{
			Boolean success = _device.UpdateWavelengthInfo(waveInfo);
			if (success)
			{
				int index = _storedWavelengthInfo.indexOf(waveInfo);
				if (index >= 0)
				{
					_storedWavelengthInfo.set(index, waveInfo);
				}
			}
			// TODO Else What? This is basically just internal to the OPM no user facing action needs to be taken
		}
	}

	public ICATCommand getRequestStoredReadings()
	{
		return _requestStoredReadings;
	}

	/**
	 * Busy is pushed on entry and popped in finally, so the pair stays balanced on any exit. An
	 * exception from GetStoredValues is logged and treated as a failure, which keeps the previous
	 * readings. On success the list is replaced; if it is empty, the notification keyed by the
	 * serial's hashCode is cancelled.
	 */
	private void RequestStoredReadingsImpl()
	{
		boolean success = false;
		try
		{
			_appStatus.pushIsBusy();

			ArrayList<IReadingValues> values = new ArrayList<IReadingValues>();
			Ref<ArrayList<IReadingValues>> ref = new Ref<ArrayList<IReadingValues>>(values);
			success = false;
			try
			{
				success = _device.GetStoredValues(ref);
			}
			catch (Exception ex)
			{
				Logger.Error("Failed to retrieve stored readings: " + ex.toString());
			}

			if (success)
			{
				_storedReadings.clear();
				_storedReadings.addAll(ref.item);
				if (_storedReadings.size() == 0 && _serialNumberString != null)
					_notifications.cancelNotification(_serialNumberString.hashCode());
			}
		}
		finally
		{
			_appStatus.popIsBusy();
		}

	}

	public ReadOnlyObservableCollection<IReadingValues> getStoredReadings()
	{
		return _readOnlyStoredReadings;
	}

	public ICATCommand getClearStoredReadings()
	{
		return _clearedStoredReadings;
	}

	/**
	 * The local list is cleared only when the host reports that it cleared its stored values.
	 */
	private void ClearStoredReadingsImpl()
	{
		Boolean success = _device.ClearStoredValues();
		if (success)
		{
			// they should also have been deleted from the device
			_storedReadings.clear();
		}
	}

	public ICATEvent ButtonPressed()
	{
		return _buttonPressedEvent;

	}

	public ICATEvent ButtonHeld()
	{
		return _buttonHeldEvent;

	}

	@Override
	public double getThreshold()
	{
		return _threshold.getValue();
	}

	@Override
	public ICATCommandT<Double> getSetThreshold()
	{
		return _setThreshold;
	}

	/**
	 * Only the host is told. The Threshold observable follows through its binding, which PowerChek
	 * devices do not have.
	 */
	private void SetThresholdImpl(double value)
	{
		_device.SetThreshold(value);
	}

	@Override
	public boolean getIsPermPowerMode()
	{
		return _isPermPowerMode.getValue();
	}

	@Override
	public ICATCommandT<Boolean> getSetPermPowerMode()
	{
		return _setPermPowerMode;
	}

	private void SetPermPowerModeImpl(boolean value)
	{
		_device.setPermPowerMode(value);
	}

	public int getMaxAllowableStoredWavelengths()
	{
		return _device.getMaxAllowableStoredWavelengths();

	}

	/**
	 * A reading's aux info sets the frozen flag only when it carries a ReadingsFrozen entry. The
	 * formatted value uses the units and host reference current when the reading arrives, so later
	 * changes affect only the readings that follow.
	 */
	private void device_ReadingReceived(IReadingValues reading)
	{
		if (reading.getAuxInfo().HasProperty("ReadingsFrozen"))
			_areReadingsFrozen.setValue(reading.getAuxInfo().GetBoolean("ReadingsFrozen"));

		_currentReadingValues.setValue(reading);
		_currentFormattedReading.setValue(new FormattedReadingValue(reading, getUnits(), getReference()));
	}

	public boolean getIsUnresponsive()
	{
		return _device.getIsUnresponsive();
	}

	public double getReference()
	{
		return _device.getReference();
	}

	// endregion

	public void Dispose()
	{
		// Cancels the notification whose id is the serial string's hashCode, the same id
		// RequestStoredReadingsImpl uses. Nothing happens while the serial is unknown.
		if (_serialNumberString != null)
			_notifications.cancelNotification(_serialNumberString.hashCode());
	}

	public String getLabel()
	{
		return getSerialNumberString();
	}

	public String getUniqueID()
	{
		// Device type, an underscore, then the hex serial. Before the serial is read, string
		// concatenation gives a "null" suffix.
		return getDeviceType() + "_" + getLabel();
	}

	public boolean getIsThresholdSupported()
	{
		// Reports threshold support for every device type.
		return true;
	}
}
