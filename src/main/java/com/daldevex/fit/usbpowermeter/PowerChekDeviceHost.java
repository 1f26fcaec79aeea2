/*
 * Turns a power meter device interface into a host object with typed device values, commands,
 * events and cached state. The constructor builds properties, functions, commands and events keyed
 * by OPMMessageTypes and registers each with the base OPMDeviceHost. It also wires change handlers
 * that copy device values into local flags and raise property notifications. Public getters and
 * setters block on the matching member with a per-call timeout, report success as a boolean and
 * return data through Ref holders. Live readings pass through OnReadingValuesReceived, which
 * refreshes the watts and reference mode flags. While a frozen reading exists, that method
 * substitutes the frozen reading, adjusted to the current reference.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DeviceCommandT;
import com.daldevex.fit.devices.DeviceEvent;
import com.daldevex.fit.devices.DeviceFunctionT;
import com.daldevex.fit.devices.DeviceFunctionTP;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.ReadOnlyDeviceProperty;
import com.daldevex.fit.devices.bluetooth.BluetoothID;
import com.daldevex.fit.devices.bluetooth.BluetoothStatus;
import com.daldevex.fit.dotnet.ActionDelegate;
import com.daldevex.fit.dotnet.ActionTDelegate;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PowerChekDeviceHost extends OPMDeviceHost
{
	public static final BluetoothID BLUETOOTH_ID = new BluetoothID(0x800114);
	/**
	 * A one-element set holding BLUETOOTH_ID, for callers that match against a set of IDs.
	 */
	public static final Set<BluetoothID> BLUETOOTH_IDS = new HashSet<BluetoothID>(Arrays.asList(PowerChekDeviceHost.BLUETOOTH_ID));
	public static final HardwareID HARDWARE_ID = new HardwareID(0x158E, 0x2022);
	public static final HardwareID LAMPREY_BOOTLOADER = new HardwareID(0x03eb, 0x2FED);
	private static final ILogger TraceLogger = FCMLog.getLogger("PowerChekDeviceHost.Trace");
	private static final ILogger Logger = FCMLog.getLogger("PowerChekDeviceHost");
	
	/**
	 * Raised by powerChekScreenCalComplete_MessageReceived with the boolean carried in the device
	 * message, with this host as sender.
	 */
	protected EventHandlerTDelegate<EventArgsT<Boolean>> _screenCalibrationCompleteEvent = new EventHandlerTDelegate<EventArgsT<Boolean>>();
	/**
	 * Subscribers are invoked from frozenReadingsProp_PropertyChanged when the frozen reading
	 * property gains a value; the unfrozen action fires when it becomes null.
	 */
	private ActionTDelegate<IReadingValues> _readingsFrozenAction = new ActionTDelegate<IReadingValues>();
	private ActionDelegate _readingsUnfrozenAction = new ActionDelegate();
	private ActionTDelegate<IReadingValues> _valueStoredAction = new ActionTDelegate<IReadingValues>();
	private ActionDelegate _valueDeletedAction = new ActionDelegate();

	/**
	 * Field initializers run after the base constructor returns, so _deviceInterface here is the
	 * value the base has already set; the constructor registers this property before any other
	 * member.
	 */
	private ReadOnlyDeviceProperty<BluetoothStatus> _bluetoothStatusProp = new ReadOnlyDeviceProperty<BluetoothStatus>(BluetoothStatus.class, "BluetoothStatus", OPMMessageTypes.BluetoothStatus, _deviceInterface);
	private ReadOnlyDeviceProperty<PowerChekProductInfo> _powerChekProductInfo;
	private ReadOnlyDeviceProperty<Calendar> _manufacturingDate;
	private ReadOnlyDeviceProperty<String> _powerChekBTName;
	private DeviceProperty<ArrayList<StoredTip>> _storedTipsProp;
	private DeviceProperty<PowerChekBTModuleInfo> _bluetoothModuleInfoProp;
	private DeviceProperty<Boolean> _isBluetoothEnabledProp;
	private DeviceProperty<Boolean> _isAutoPowerOffDisabledProp;
	
	private DeviceFunctionTP<Boolean,StoredTip> _addTip1;
	private DeviceFunctionTP<Boolean,StoredTip> _addTip2;
	private DeviceFunctionTP<Boolean,StoredTip> _addTip3;
	private DeviceFunctionT<Boolean> _deleteTips;
	private DeviceFunctionTP<Boolean,WavelengthProperties> _setLowLimit;
	private DeviceFunctionTP<Double,Integer> _getLowLimit;
	private DeviceFunctionTP<Boolean,WavelengthProperties> _setWaveRef;
	private DeviceFunctionTP<Double,Integer> _getWaveRef;
	private DeviceFunctionT<Boolean> _powerChekScreenCal;
	private PowerChekEchoCommand _echoCommand;
	private DeviceCommandT<Integer> _setPowerUnits;
	
	/**
	 * These three flags mirror device state and change only through their setters, which notify
	 * only when the value actually differs.
	 */
	private boolean _isInWattsMode;
	private boolean _isAutoPowerOffDisabled;
	private boolean _isBluetoothEnabled;
	private DeviceEvent<Boolean> _buttonPressEvent;

	private ReadOnlyDeviceProperty<IReadingValues> _frozenReadingsProp;
	private DeviceEvent<Boolean> _powerChekScreenCalComplete;
	private SelectedTipProperty _selectedTip;
	private boolean _suppressFrozenEvent;
	private String _fullName;
	private String _label;

	public PowerChekDeviceHost(IOPMDeviceInterface deviceInterface)
	{
		super(deviceInterface);
			
		super.RegisterMember(_bluetoothStatusProp);

		_powerChekProductInfo = new ReadOnlyDeviceProperty<PowerChekProductInfo>(PowerChekProductInfo.class, "ProductInfo", OPMMessageTypes.ProductInfo, _deviceInterface, new PowerChekProductInfo(0,0), null);
		super.RegisterMember(_powerChekProductInfo);
		_manufacturingDate = new ReadOnlyDeviceProperty<Calendar>(Calendar.class, "ManufacturingDate", OPMMessageTypes.ManufacturingDate, _deviceInterface, Calendar.getInstance(), null);
		super.RegisterMember(_manufacturingDate);
		_powerChekBTName = new ReadOnlyDeviceProperty<String>(String.class, "BluetoothName", OPMMessageTypes.BluetoothName, _deviceInterface, new String(), null);
		super.RegisterMember(_powerChekBTName);
		// A generic class literal such as ArrayList<StoredTip>.class cannot be written in Java, so
		// the runtime class is cast through Class<?> to get the typed Class the property
		// constructor needs.
		_storedTipsProp = new DeviceProperty<ArrayList<StoredTip>>((Class<ArrayList<StoredTip>>) (Class<?>) new ArrayList<StoredTip>().getClass(), "StoredTips", OPMMessageTypes.StoredTips, _deviceInterface);
		super.RegisterMember(_storedTipsProp);
		_bluetoothModuleInfoProp= new DeviceProperty<PowerChekBTModuleInfo>(PowerChekBTModuleInfo.class, "BTModuleInfo", OPMMessageTypes.BTModuleInfo, _deviceInterface);
		super.RegisterMember(_bluetoothModuleInfoProp);
		_isBluetoothEnabledProp = new DeviceProperty<Boolean>(Boolean.class, "SetBluetoothEnabled", OPMMessageTypes.SetBluetoothEnabled, _deviceInterface);
		super.RegisterMember(_isBluetoothEnabledProp);
		// The handler copies each new device value into _isBluetoothEnabled, so
		// getIsBluetoothEnabled changes only when this property raises PropertyChanged.
		_isBluetoothEnabledProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
			public void Invoke(Object sender, PropertyChangedEventArgs e)
			{
				isBluetoothEnabled_PropertyChanged(this, e);
			}
		});
		_isAutoPowerOffDisabledProp = new DeviceProperty<Boolean>(Boolean.class, "SetAutoPowerOffDisabled", OPMMessageTypes.SetAutoPowerOffDisabled, _deviceInterface);
		super.RegisterMember(_isAutoPowerOffDisabledProp);
		_isAutoPowerOffDisabledProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
			public void Invoke(Object sender, PropertyChangedEventArgs e)
			{
				isAutoPowerOffDisabled_PropertyChanged(this, e);
			}
		});
		
		_addTip1 = new DeviceFunctionTP<Boolean,StoredTip>(OPMMessageTypes.AddTip1, _deviceInterface);
		super.RegisterMember(_addTip1);
		_addTip2 = new DeviceFunctionTP<Boolean,StoredTip>(OPMMessageTypes.AddTip2, _deviceInterface);
		super.RegisterMember(_addTip2);
		_addTip3 = new DeviceFunctionTP<Boolean,StoredTip>(OPMMessageTypes.AddTip3, _deviceInterface);
		super.RegisterMember(_addTip3);
		_deleteTips = new DeviceFunctionT<Boolean>(OPMMessageTypes.DeleteTips, _deviceInterface);
		super.RegisterMember(_deleteTips);
		_setLowLimit = new DeviceFunctionTP<Boolean,WavelengthProperties>(OPMMessageTypes.SetLowLimit, _deviceInterface);
		super.RegisterMember(_setLowLimit);
		_getLowLimit = new DeviceFunctionTP<Double,Integer>(OPMMessageTypes.GetLowLimit, _deviceInterface);
		super.RegisterMember(_getLowLimit);
		_setWaveRef = new DeviceFunctionTP<Boolean,WavelengthProperties>(OPMMessageTypes.SetWaveRef, _deviceInterface);
		super.RegisterMember(_setWaveRef);
		_getWaveRef = new DeviceFunctionTP<Double,Integer>(OPMMessageTypes.GetWaveRef, _deviceInterface);
		super.RegisterMember(_getWaveRef);
		_powerChekScreenCal = new DeviceFunctionT<Boolean>(OPMMessageTypes.PowerChekScreenCal, _deviceInterface);
		super.RegisterMember(_powerChekScreenCal);
		
		_echoCommand = new PowerChekEchoCommand(_deviceInterface);
		super.RegisterMember(_echoCommand);

		_setPowerUnits = new DeviceCommandT<Integer>(OPMMessageTypes.SetPowerUnits, _deviceInterface);
		super.RegisterMember(_setPowerUnits);

		_frozenReadingsProp = new FrozenReadingsProperty(_deviceTypeProp, _deviceInterface);
		super.RegisterMember(_frozenReadingsProp);
		_frozenReadingsProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
			public void Invoke(Object sender, PropertyChangedEventArgs e)
			{
				frozenReadingsProp_PropertyChanged(this, e);
			}
		});
		// Requests the current frozen state during construction with a timeout of 400 and discards
		// the result. OnReadingValuesReceived returns false until this property is initialized, so
		// this request lets readings start flowing.
		_frozenReadingsProp.GetValue(400, new Ref<IReadingValues>());
		
		_powerChekScreenCalComplete = new DeviceEvent<Boolean>(OPMMessageTypes.PowerChekScreenCalComplete);
		_powerChekScreenCalComplete.MessageReceived().AddHandler(new IActionT<Boolean>() {
			public void Invoke(Boolean e)
			{
				powerChekScreenCalComplete_MessageReceived(e);
			}
		});
		super.RegisterMember(_powerChekScreenCalComplete);

		_selectedTip = new SelectedTipProperty(_deviceInterface);
		super.RegisterMember(_selectedTip);

		Ref<String> btname = new Ref<String>();
		// Fetches the Bluetooth name early and ignores whether it succeeded; if it does succeed,
		// getDeviceName later finds the property initialized and skips its own fetch.
		GetBluetoothName(btname);
		
		// Tracing and connection type handlers are attached only when Utils.as yields a
		// PowerChekDeviceInterface; for other interfaces the block is skipped.
		PowerChekDeviceInterface pckDevInt = Utils.as(_deviceInterface, PowerChekDeviceInterface.class);
		if (pckDevInt != null)
		{
			pckDevInt.TraceReceivedMessages().AddHandler(new IEventHandlerT<DeviceMessageEventArgs>() {
				public void Invoke(Object sender, DeviceMessageEventArgs e)
				{
					pckDevInt_TraceReceivedMessages(sender, e);
				}
			});
			pckDevInt.TraceSendMessages().AddHandler(new IEventHandlerT<DeviceMessageEventArgs>() {
				public void Invoke(Object sender, DeviceMessageEventArgs e)
				{
					pckDevInt_TraceSendMessages(sender, e);
				}
			});
			pckDevInt.ConnectionTypeChanged().AddHandler(new IEventHandlerT<EventArgsT<ConnectionType>>() {
				public void Invoke(Object sender, EventArgsT<ConnectionType> e)
				{
					pckDevInt_ConnectionTypeChanged(sender, e);
				}
			});
		}
	}

	private void isAutoPowerOffDisabled_PropertyChanged(Object sender, PropertyChangedEventArgs args)
	{
		// The cast requires the property to raise PropertyChangedEventArgsT<Boolean>, and
		// getNewValue is unboxed into the boolean setter parameter.
		PropertyChangedEventArgsT<Boolean> argsT = (PropertyChangedEventArgsT<Boolean>)args;
		setIsAutoPowerOffDisabled(argsT.getNewValue());
	}

	private void isBluetoothEnabled_PropertyChanged(Object sender, PropertyChangedEventArgs args)
	{
		PropertyChangedEventArgsT<Boolean> argsT = (PropertyChangedEventArgsT<Boolean>)args;
		setIsBluetoothEnabled(argsT.getNewValue());
	}

	private void pckDevInt_ConnectionTypeChanged(Object sender, EventArgsT<ConnectionType> e)
	{
		Logger.Debug("pckDevInt_ConnectionTypeChanged: _isUnlocked = false");
		// Clears the inherited unlock flag on every connection type change, whatever the new type
		// is.
		_isUnlocked = false;
	}

	private void pckDevInt_TraceSendMessages(Object sender, DeviceMessageEventArgs e)
	{
		// Checking the debug level first avoids building the hex string for every message when
		// tracing is off.
		if (TraceLogger.getIsDebugEnabled())
		{
			// Reads the first data byte, so each traced message must carry at least one byte;
			// messages starting with any of the three listed byte values are left out of the
			// trace.
			byte cmd = e.getMessage().getData()[0];
			if ((cmd != 0x10) && (cmd != -84) && (cmd != -77))
			{
				TraceLogger.Debug("Send:    " + OPMMessageUtils.byteArrayToHexString(e.getMessage().getData()));
			}
		}
	}

	private void pckDevInt_TraceReceivedMessages(Object sender, DeviceMessageEventArgs e)
	{
		if (TraceLogger.getIsDebugEnabled())
		{
			// Same filter as the send trace, so both directions leave out the same message kinds.
			byte cmd = e.getMessage().getData()[0];
			if ((cmd != 0x10) && (cmd != -84) && (cmd != -77))
			{
				TraceLogger.Debug("Receive: " + OPMMessageUtils.byteArrayToHexString(e.getMessage().getData()));
			}
		}
	}
	
	private void frozenReadingsProp_PropertyChanged(Object sender, PropertyChangedEventArgs args)
	{
		// A non-null value fires the frozen action unless _suppressFrozenEvent is set. A
		// suppressed non-null value also fails the null test below, so in that case no action
		// fires at all.
		if (_frozenReadingsProp.getValue() != null && ReadingsFrozen() != null && !_suppressFrozenEvent) {
			readingsFrozenEvent_MessageReceived(_frozenReadingsProp.getValue());
		}
		else if ((_frozenReadingsProp.getValue() == null) && ReadingsUnfrozen() != null)
			readingsUnfrozenEvent_MessageReceived();
	}

	private void readingsFrozenEvent_MessageReceived(IReadingValues readings)
	{
		// Invokes subscribers with the property's current value rather than the parameter; when
		// called from frozenReadingsProp_PropertyChanged both are the same object.
		_readingsFrozenAction.Invoke(_frozenReadingsProp.getValue()); 
	}

	public ActionTDelegate<IReadingValues> ReadingsFrozen()
	{
		return _readingsFrozenAction;
	}
	
	private void readingsUnfrozenEvent_MessageReceived()
	{
		_readingsUnfrozenAction.Invoke();
	}
	
	public ActionDelegate ReadingsUnfrozen()
	{
		return _readingsUnfrozenAction;
	}

	private void powerChekScreenCalComplete_MessageReceived(boolean obj)
	{
		Logger.Debug("Screen Calibration complete");
		_screenCalibrationCompleteEvent.Invoke(this, new EventArgsT<Boolean>(obj));
	}

	public String getDeviceName()
	{
		// Fetches the name only once with a timeout of 2000; after that the cached property value
		// is reused.
		if (!_powerChekBTName.getValueInitialized())
		{
			Ref<String> name = new Ref<String>();
			_powerChekBTName.GetValue(2000, name);
		}
		// When the device reports the name "unknown", a name is built from type, manufacturing
		// date and product number, but only for a PowerChek type on a PowerChekDeviceInterface.
		if(_powerChekBTName.getValueInitialized() && _powerChekBTName.getValue().equals("unknown")) {
			Ref<DeviceType> dType = new Ref<DeviceType>(DeviceType.Unknown);
			GetDeviceType(1000, dType);
			if(_deviceInterface instanceof PowerChekDeviceInterface && dType.item == DeviceType.PowerChek) {
				Ref<PowerChekProductInfo> prodInfo = new Ref<PowerChekProductInfo>();
				Ref<Calendar> manufactureDate = new Ref<Calendar>();

				String datePart = new String();
				String prodPart = new String();

				// For 5 March 2021, MONTH is 2, so the letter is 'C' and datePart becomes
				// "C052021"; if the date fetch fails, datePart stays empty.
				if(GetManufacturingDate(manufactureDate))
					datePart =  String.format(Locale.US, "%c%02d%02d", (char) (manufactureDate.item.get(Calendar.MONTH) + 'A'),
							manufactureDate.item.get(Calendar.DAY_OF_MONTH),
							manufactureDate.item.get(Calendar.YEAR));

				if(GetProductInfo(prodInfo))
					prodPart = String.format(Locale.US, "%04d", prodInfo.item.getProductNumber());
				return new String(dType + "-"+datePart+"-0893-"+prodPart);
			}
		}
		return _powerChekBTName.getValue();
	}
	
	public String getFullName()
	{
		if (_fullName == null)
		{
			// Computed once from getLabel and cached, so a label of "NA" produces a permanent
			// "PowerChek-NA".
			_fullName = "PowerChek-" + getLabel();
		}
		return _fullName;
	}
	
	public String getLabel()
	{
		if (_label == null)
		{
			StringBuilder sb = new StringBuilder();
			
			Ref<PowerChekProductInfo> productInfo = new Ref<PowerChekProductInfo>();
			Ref<Calendar> mfgDate = new Ref<Calendar>();
			
			// Both values must be fetched, the date first; if either fetch fails, the label is
			// "NA". Whatever result comes out is cached in _label and never retried.
			if (GetManufacturingDate(mfgDate) && GetProductInfo(productInfo))
			{
				// The month is written as a letter ('A' for January). The 'format' zero pads the other values
				sb.append(String.format(Locale.US, "%c%02d%02d", (char)(mfgDate.item.get(Calendar.MONTH) + 'A'), mfgDate.item.get(Calendar.DAY_OF_MONTH),
						mfgDate.item.get(Calendar.YEAR)));
				
				// Code 7 and number 42 give "-0007-0042", appended after the date part.
				sb.append(String.format("-%04d-%04d", productInfo.item.getProductCode(), productInfo.item.getProductNumber()));
			}
			else
			{
				sb.append("NA");
			}
			_label = sb.toString();
		}
		return _label;
	}

	public double getThreshold()
	{
		return 0;
	}
	
	public boolean GetThreshold(Ref<Double> value)
	{
		value.item = 0.0;
		return false;
	}

	public void SetThreshold(double value)
	{
	}

	public boolean GetBluetoothStatus(Ref<BluetoothStatus> status)
	{
		// Each getter below blocks on its property for the given timeout and returns whether a
		// value was obtained; the value arrives in the Ref.
		return _bluetoothStatusProp.GetValue(2000, status);
	}

	public boolean GetIsBluetoothEnabled(Ref<BluetoothStatus> status)
	{
		return _bluetoothStatusProp.GetValue(2000, status);
	}

	public boolean GetManufacturingDate(Ref<Calendar> date)
	{
		return _manufacturingDate.GetValue(1000, date);
	}

	public boolean GetBluetoothName(Ref<String> btname)
	{
		return _powerChekBTName.GetValue(2000, btname);
	}

	public boolean GetProductInfo(Ref<PowerChekProductInfo> info)
	{
		return _powerChekProductInfo.GetValue(2000, info);
	}

	public boolean GetBTModuleInfo(Ref<PowerChekBTModuleInfo> moduleInfo)
	{
		return _bluetoothModuleInfoProp.GetValue(2000, moduleInfo);
	}

	public boolean GetStoredTips(Ref<ArrayList<StoredTip>> tips)
	{
		// Stored tips use a much longer timeout of 10000 than the other getters.
		return _storedTipsProp.GetValue(10000, tips);
	}

	public boolean SetLowLimit(WavelengthProperties data)
	{
		Ref<Boolean> retVal = new Ref<Boolean>(true);
		// Succeeds only if the call completes in time and the device replies true; a completed
		// call with a false reply returns false.
		return _setLowLimit.ExecuteAndWait(2000, retVal, data) && retVal.item;
	}

	public boolean GetLowLimit(int wave, Ref<Double> val)
	{
		// The return value reports only whether the call completed; the limit itself is written
		// into val.
		return _getLowLimit.ExecuteAndWait(2000, val, wave);
	}

	public boolean SetWaveRef(WavelengthProperties data)
	{
		Ref<Boolean> retVal = new Ref<Boolean>(true);
		return _setWaveRef.ExecuteAndWait(2000, retVal, data) && retVal.item;
	}

	public boolean GetWaveRef(int wave, Ref<Double> val)
	{
		return _getWaveRef.ExecuteAndWait(2000, val, wave);
	}

	public boolean CompleteWavelengthCalibration(Ref<String> result)
	{
		return true;
	}

	public boolean StartPowerChekScreenCal(Ref<Boolean> retval)
	{
		return _powerChekScreenCal.ExecuteAndWait(1000, retval);
	}

	/**
	 * The three add steps run in order with the same tipInfo. Each later step runs only if the
	 * previous call completed and set result to true. The return value reflects call completion
	 * only, so callers must also check result: if step two replies false, step three is skipped
	 * and the method returns true with result false.
	 */
	public boolean AddTip(StoredTip tipInfo, Ref<Boolean> result)
	{
		boolean retVal = _addTip1.ExecuteAndWait(3000, result, tipInfo);
		if (retVal && result.item) {
			retVal = _addTip2.ExecuteAndWait(3000, result, tipInfo);
		}
		if (retVal && result.item) {
			retVal = _addTip3.ExecuteAndWait(3000, result, tipInfo);
		}
		return retVal;

	}

	public boolean DeleteTips(Ref<Boolean> result)
	{
		return _deleteTips.ExecuteAndWait(3000, result);
	}
	
	public void setSelectedTipIndex(int value)
	{
		// The outcome of SetValue is ignored; nothing reports whether the device accepted the
		// index.
		_selectedTip.SetValue(2000, value);
	}

	public int getSelectedTipIndex()
	{
		// Refreshes the property, ignoring whether the refresh succeeded, then returns the
		// property's cached value, which may be stale if the fetch timed out.
		Ref<Integer> index = new Ref<Integer>();
		_selectedTip.GetValue(2000, index);
		return _selectedTip.getValue();
	}

	public boolean GetSelectedTipIndex(Ref<Integer> value)
	{
		return _selectedTip.GetValue(2000, value);
	}

	public boolean UpdateWavelengthInfo(StoredWavelength waveInfo)
	{
		boolean retVal = true;
		
		// The low limit and the reference travel to the device in one object, which SetLowLimit
		// and SetWaveRef both send.
		WavelengthProperties props = new WavelengthProperties(waveInfo.getWavelength(), waveInfo.getLowLimit(), waveInfo.getReference());
		
		// The reference is sent only after the low limit succeeds, so a failed first step leaves
		// the reference unchanged.
		retVal = SetLowLimit(props);
		if (retVal)
		{
			retVal = SetWaveRef(props);
		}

		// Is this wavelength already in the stored collection?
		if (retVal && _storedWavelengths.containsKey(waveInfo.getWavelength()))
		{
			// Only replaces an entry whose wavelength is already a key; a wavelength not yet in
			// the map is not added here.
			_storedWavelengths.put(waveInfo.getWavelength(), waveInfo);
		}

		return retVal;
	}
	
	public boolean SetRefMode(boolean on)
	{
		// Power units 0 while in reference mode, 1 otherwise
		if(on)
		{
			SetPowerUnits(0);
		}
		else
		{
			SetPowerUnits(1);
		}
		// The ref mode flag is set at once, without waiting for the device, and the method returns
		// true in every case.
		setIsInRefMode(on);
		return true;
	}

	private void setIsInWattsMode(boolean value)
	{
		// Skipping equal values means repeated readings in the same mode raise no IsInWattsMode
		// notification.
		if (_isInWattsMode != value)
		{
			_isInWattsMode = value;
			NotifyPropertyChanged("IsInWattsMode");
		}
	}

	public boolean getIsInWattsMode()
	{
		return _isInWattsMode;
	}

	public void SetPowerUnits(int units)
	{
		// Sent without waiting, so no success or failure reaches the caller.
		_setPowerUnits.Execute(units);
	}

	protected void setIsAutoPowerOffDisabled(boolean value)
	{
		if (_isAutoPowerOffDisabled != value)
		{
			_isAutoPowerOffDisabled = value;
			NotifyPropertyChanged("IsAutoPowerOffDisabled");
		}
	}

	public boolean getIsAutoPowerOffDisabled()
	{
		return _isAutoPowerOffDisabled;
	}
	
	public void SetAutoPowerOffDisabled(boolean value)
	{
		// Only requests the change; _isAutoPowerOffDisabled updates later, through the
		// PropertyChanged handler registered in the constructor.
		_isAutoPowerOffDisabledProp.RequestSetValue(value);
	}

	protected void setIsBluetoothEnabled(boolean value)
	{
		if (_isBluetoothEnabled != value)
		{
			_isBluetoothEnabled = value;
			NotifyPropertyChanged("IsBluetoothEnabled");
		}
	}

	public boolean getIsBluetoothEnabled()
	{
		return _isBluetoothEnabled;
	}

	public void SetBluetoothEnabled(boolean value)
	{
		_isBluetoothEnabledProp.RequestSetValue(value);
	}

	protected boolean OnReadingValuesReceived(Ref<IReadingValues> receivedReadings)
	{
		if (_frozenReadingsProp != null)
		{
			// Returns false, leaving receivedReadings untouched, until the frozen state requested
			// in the constructor has arrived.
			if (!_frozenReadingsProp.getValueInitialized())
			{
				IReadingValues value = _frozenReadingsProp.getValue();
				return false;
			}

			IReadingValues liveReadings = receivedReadings.item;
			
			// Mode flags follow the live reading even while a frozen reading is being shown.
			setIsInWattsMode(liveReadings.getIsWattsMode());
			setIsInRefMode(liveReadings.getIsRefMode());
			
			// While frozen, the frozen readings replace the live ones, adjusted to the live reference mode
			if (_frozenReadingsProp.getValue() != null)
			{
				IReadingValues frozenReadings = _frozenReadingsProp.getValue();
				double frozenRef = frozenReadings.getAuxInfo().GetDouble("Reference");
				double liveRef = liveReadings.getAuxInfo().GetDouble("Reference");
				double diff = liveRef - frozenRef;
				// Example: a frozen absolute reading of -10.0 with a frozen reference of -3.0 is
				// shown as -7.0 once ref mode is on.
				if (liveReadings.getIsRefMode() && !frozenReadings.getIsRefMode()) //we froze in absolute mode and have switched to RefMode
				{
					double newValue = frozenReadings.getReading() - frozenRef;
					frozenReadings = new ReadingValue(frozenReadings, newValue, liveReadings.getIsRefMode(), liveReadings.getIsWattsMode());
				}
				else if (!liveReadings.getIsRefMode() && frozenReadings.getIsRefMode()) //we froze in RefMode and have switched to absolute mode
				{
					// Reverses the case above: a frozen ref reading of -7.0 with a frozen
					// reference of -3.0 is shown as -10.0.
					double newValue = frozenReadings.getReading() + frozenRef;
					frozenReadings = new ReadingValue(frozenReadings, newValue, liveReadings.getIsRefMode(), liveReadings.getIsWattsMode());
				}
				else if (liveReadings.getIsRefMode() && frozenReadings.getIsRefMode()) // we froze in ref mode and have zeroed again
				{
					// With a frozen reference of -3.0 and a live reference of -4.0, diff is -1.0,
					// so a frozen -7.0 is shown as -6.0. The copy's Reference is then set to the
					// live value.
					double newValue = frozenReadings.getReading() - diff;
					frozenReadings = new ReadingValue(frozenReadings, newValue, liveReadings.getIsRefMode(), liveReadings.getIsWattsMode());
					frozenReadings.getAuxInfo().Set("Reference", liveRef); 
				}

				// Only the returned reading is replaced; _frozenReadingsProp is not reassigned, so
				// each new live reading is adjusted again from the stored frozen value.
				receivedReadings.item = frozenReadings;
			}
		}
		return true;
	}
}
