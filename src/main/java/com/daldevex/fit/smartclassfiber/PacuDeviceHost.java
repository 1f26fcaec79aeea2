/*
 * Exposes a Pacu device's USB port status, battery readings, auto-off settings and power-off
 * message as device members registered on the shared SCF device interface. The constructor builds
 * and registers those members, hooks the USB-status change and power-off handlers, creates a
 * battery poll timer and then calls InitConnections. InitConnections unlocks the device if needed,
 * asks for USB status and battery level, and starts the timer. The timer polls every 5 s until a
 * level arrives or 60 s pass, then every 60 s. A power-off message and Reset both end in Dispose,
 * which stops the timer, and most getters block up to 500 ms for a device reply.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceEvent;
import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.devices.ReadOnlyDeviceProperty;
import com.daldevex.fit.dotnet.CancelEventArgs;
import com.daldevex.fit.dotnet.ElapsedEventArgs;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Timer;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.inspection.InspectionModule;
import com.daldevex.fit.usbpowermeter.OPMDeviceHost;
import com.daldevex.fit.usbpowermeter.PowerChekDeviceHost;

import java.util.Date;

public class PacuDeviceHost extends SCFDeviceHostBase implements IDisposable, IDiscoverable
{	
	public static final HardwareID HARDWARE_ID = new HardwareID(5518, 8195);
	public static final HardwareID PACU_BOOTLOADER = new HardwareID(0x03eb, 0x2fed);
	
	private Timer _batteryLevelPollTimer;
	/**
	 * Wall-clock start of the battery polling, set in InitConnections; the poll handler compares
	 * it with BatteryPollInterval to decide when to stop fast polling.
	 */
	private long _batteryPollStartTime;
	private IFuncT<String> _ipAddressFunc;
	private final String DefaultIPAddress = "192.168.0.100";
	/**
	 * Counts lost heartbeats cancelled in a row; scfDevInt_LostHeartbeat raises it and
	 * scfDevInt_RegainedHeartbeat sets it back to zero.
	 */
	private int _lostHeartbeatCount = 0;
	private final int BatteryPollInterval = 60000;
	
	private EventHandlerTDelegate<DiscoveryEventArgs<PacuDeviceHost>> _itemArrivedEvent = new EventHandlerTDelegate<DiscoveryEventArgs<PacuDeviceHost>>();
	private EventHandlerTDelegate<DiscoveryEventArgs<PacuDeviceHost>> _itemRemovedEvent = new EventHandlerTDelegate<DiscoveryEventArgs<PacuDeviceHost>>();
	
	private HardwareID _portAConnection = HardwareID.None;
	private HardwareID _portBConnection = HardwareID.None;

	private ReadOnlyDeviceProperty<HardwareID[]> _usbStatusProp;
	
	private DeviceProperty<AutoOffTime> _autoOffOnBatteryProp;
	private DeviceProperty<AutoOffTime> _autoOffOnPowerProp;
	private DeviceEvent _powerOffEvent;
	private ReadOnlyDeviceProperty<Integer> _batteryLevel;
	private ReadOnlyDeviceProperty<Double> _batteryLevelVolts;
	private ReadOnlyDeviceProperty<BatteryChargeState> _batteryChargeState;
	private ReadOnlyDeviceProperty<BatteryHealth> _batteryHealth;
	
	public PacuDeviceHost(SCFDeviceInterfaceBase deviceInterface)
	{	
	    super(deviceInterface);
	    
	    _usbStatusProp = new ReadOnlyDeviceProperty<HardwareID[]>(HardwareID[].class, "USBStatus", SmartFiberMessageTypes.USBStatus, _deviceInterface);
	    _usbStatusProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {		
			public void Invoke(Object sender, PropertyChangedEventArgs e) {
				usbStatusProp_PropertyChanged(sender, e);
			}
		});

		_powerOffEvent = new DeviceEvent(SmartFiberMessageTypes.Power);
		_powerOffEvent.MessageReceived().AddHandler(new IActionT<Character>() {
			public void Invoke(Character param) {
				powerOffEvent_MessageReceived();
			}
		});
		
		// -1 is passed here; batteryLevelPollTimer_Elapsed keeps the 5 s interval while getValue()
		// stays below 0, so a value of 0 or more is what counts as a reading.
		_batteryLevel = new ReadOnlyDeviceProperty<Integer>(Integer.class, "BatteryLevel", SmartFiberMessageTypes.BatteryLevel, 
				_deviceInterface, -1, null);

		_batteryLevelVolts = new ReadOnlyDeviceProperty<Double>(Double.class, "BatteryLevelVolts", SmartFiberMessageTypes.BatteryLevelVolts, 
				_deviceInterface, _abortAllWaitingHandle);

		_batteryChargeState = new ReadOnlyDeviceProperty<BatteryChargeState>(BatteryChargeState.class, "BatteryChargeState", SmartFiberMessageTypes.BatteryChargeState, 
				_deviceInterface, _abortAllWaitingHandle);

		_batteryHealth = new ReadOnlyDeviceProperty<BatteryHealth>(BatteryHealth.class, "BatteryHealth", SmartFiberMessageTypes.BatteryHealth, 
				_deviceInterface, _abortAllWaitingHandle);

		_autoOffOnBatteryProp = new DeviceProperty<AutoOffTime>(AutoOffTime.class, "AutoOffOnBattery", SmartFiberMessageTypes.AutoOff_OnBattery, _deviceInterface, _abortAllWaitingHandle);

		_autoOffOnPowerProp = new DeviceProperty<AutoOffTime>(AutoOffTime.class, "AutoOffOnPower", SmartFiberMessageTypes.AutoOff_OnPower, _deviceInterface, _abortAllWaitingHandle);
		
		// Every member must be registered before InitConnections requests values below, so replies
		// to those requests have a registered member to reach.
		super.RegisterMember(_usbStatusProp);
		super.RegisterMember(_powerOffEvent);
		super.RegisterMember(_batteryLevel);
		super.RegisterMember(_batteryLevelVolts);
		super.RegisterMember(_batteryChargeState);
		super.RegisterMember(_batteryHealth);
		super.RegisterMember(_autoOffOnBatteryProp);
		super.RegisterMember(_autoOffOnPowerProp);

		SCFDeviceInterfaceBase scfDevInt = Utils.as(deviceInterface, SCFDeviceInterfaceBase.class);
		
		// The 5000 ms set here is the fast first poll interval; batteryLevelPollTimer_Elapsed
		// later raises it to 60000 ms and never lowers it again.
		_batteryLevelPollTimer = new Timer(5000);
		_batteryLevelPollTimer.Elapsed().AddHandler(new IEventHandler() {
			public void Invoke(Object sender, EventArgs e) {
				batteryLevelPollTimer_Elapsed(sender, (ElapsedEventArgs)e);
			}
		});
		
		InitConnections();
	}

	/**
	 * Runs at the end of the constructor; calling it again re-requests values and resets the
	 * fast-poll window by storing a new start time.
	 */
	public void InitConnections() {
		if (! this.getIsUnlocked()) {
			TryUnlock();
		}

		_usbStatusProp.RequestValue();
		_batteryLevel.RequestValue();
		
		//Start polling battery level
		_batteryLevelPollTimer.Start();
		_batteryPollStartTime = new Date().getTime();
	}

	private void portDisco_ItemArrived(Object sender, PacuDeviceHost e) {
		_itemArrivedEvent.Invoke(this, new DiscoveryEventArgs<PacuDeviceHost>(e, DiscoveryEventType.ItemArrived));
	}

	private void portDisco_ItemRemoved(Object sender, PacuDeviceHost e) {
		_itemRemovedEvent.Invoke(this, new DiscoveryEventArgs<PacuDeviceHost>(e, DiscoveryEventType.ItemRemoved));
	}

	/**
	 * Relies on the property raising typed change args carrying the new array. Entry 0 is port A
	 * and entry 1 is port B; an array shorter than two leaves both ports at their previous values.
	 */
	private void usbStatusProp_PropertyChanged(Object sender, PropertyChangedEventArgs args)
	{
		PropertyChangedEventArgsT<HardwareID[]> argsT = (PropertyChangedEventArgsT<HardwareID[]>) args;
		HardwareID[] connections = argsT.getNewValue();
		if (connections.length >= 2)
        {
			setPortAConnection(connections[0]);
			setPortBConnection(connections[1]);
        }
        
	}
	
	public HardwareID getPortAConnection() {
		return _portAConnection;
	}

	private void setPortAConnection(HardwareID value)
	{
		// _portAConnection starts as HardwareID.None, so equals is always called on a non-null
		// field.
		if (!_portAConnection.equals(value))
		{
			_portAConnection = value;
		}
	}

	public HardwareID getPortBConnection() {
		return _portBConnection;
	}

	private void setPortBConnection(HardwareID value)
	{
		if (!_portBConnection.equals(value))
		{
			_portBConnection = value;
		}
	}

	@SuppressWarnings("unused")
	private static String GetStreamFormat(HardwareID hardwareID)
	{
		//These are the identifiers for connected devices streaming should support
		return  (hardwareID == OPMDeviceHost.DEFAULT_HID_HARDWARE_ID) ? "Minnow" : 
			    (hardwareID == PowerChekDeviceHost.HARDWARE_ID) ? "PowerChek" : 
			    (InspectionModule.HARDWARE_IDS.contains(hardwareID)) ? "SCF" : (String)null;
	}

	private void scfDevInt_LostHeartbeat(Object sender, CancelEventArgs e) {
		// The first two lost heartbeats in a row are cancelled. With the count at 0 and then 1 the
		// event is cancelled and the count rises to 2; the third loss is left uncancelled until a
		// regained heartbeat resets the count.
		if (_lostHeartbeatCount < 2) {
			//Keep the connection alive slightly longer.
			e.setCancel(true);
			_lostHeartbeatCount++;
		}
	}

	private void scfDevInt_RegainedHeartbeat(Object sender, EventArgs e) {
		_lostHeartbeatCount = 0;
	}

	/**
	 * A power message from the device only stops battery polling here; the interface itself is not
	 * closed.
	 */
	private void powerOffEvent_MessageReceived() {
		Dispose();
	}
	
	@Override
	public String getName() {
		return _deviceInterface.getName();
	}
	
	public void Dispose() {
		_batteryLevelPollTimer.Stop();
	}
	
	public Version getLatestFirmwareVersion()
	{
		return FirmwareResources.getPacu().getVersion();
	}

	public FirmwareResult UpdateFirmware()
	{
		return this.UpdateFirmware(FirmwareResources.getPacu().getData());
	}

	public void Reset()
	{
		super.Reset();
		// The delayed Dispose runs on its own thread, so Reset returns at once and the poll timer
		// stops about 500 ms after the base reset.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Utils.sleep(500);
				Dispose();				
			}
		});
		
		thread.start();
}
	
	/**
	 * With a start at time 0, ticks fall at 5 s, 10 s and so on. If a level arrives by the 10 s
	 * tick, the interval becomes 60000 ms. With no reply, the first tick with more than 60000 ms
	 * elapsed (65 s) switches it, because the test is strict.
	 */
	private void batteryLevelPollTimer_Elapsed(Object sender, ElapsedEventArgs e) {
		_batteryLevel.RequestValue();

		//Once the battery level has been read, or the initial poll period has passed without a reading,
    	//switch to the long poll interval.
    	if (_batteryLevel.getValue() >= 0 || (new Date().getTime() - _batteryPollStartTime) > BatteryPollInterval) {
    		_batteryLevelPollTimer.setInterval(BatteryPollInterval);
        }
	}
	
	public int getBatteryLevel() {
		return _batteryLevel.getValue();
	}

	/**
	 * Waits up to 500 ms for a fresh reading; if val.item is still null, it returns the property's
	 * last stored value instead.
	 */
	public double getBatteryLevelVolts()
	{
		Ref<Double> val = new Ref<Double>();
		_batteryLevelVolts.GetValue(500, val);
		
		return (val.item == null) ? _batteryLevelVolts.getValue() : val.item;
	}

	/**
	 * Returns the Ref as filled by GetValue, so callers must check item, which may be empty when
	 * no reply comes within 500 ms.
	 */
	public Ref<BatteryChargeState> getBatteryChargeState()
	{
		Ref<BatteryChargeState> val = new Ref<BatteryChargeState>();
		_batteryChargeState.GetValue(500, val);

		return val;
	}

	public Ref<BatteryHealth> getBatteryHealth()
	{
		Ref<BatteryHealth> val = new Ref<BatteryHealth>();
		_batteryHealth.GetValue(500, val);

		return val;
	}
	
	/**
	 * The device is queried only until the value has been initialized. The returned item is then
	 * always replaced with the stored value, so the result is the cached setting after an optional
	 * fetch.
	 */
	public Ref<AutoOffTime> getAutoOffOnBattery()
	{
		Ref<AutoOffTime> val = new Ref<AutoOffTime>();
		if (!_autoOffOnBatteryProp.getValueInitialized())
		{
			_autoOffOnBatteryProp.GetValue(500, val);
		}

		val.item =_autoOffOnBatteryProp.getValue();

		return val;
	}

	public void setAutoOffOnBattery(AutoOffTime value)
	{
		// Sends the new setting and waits up to 500 ms; the result of the wait is not reported to
		// the caller.
		_autoOffOnBatteryProp.SetValue(500, value);
	}

	public Ref<AutoOffTime> getAutoOffOnPower()
	{
		Ref<AutoOffTime> val = new Ref<AutoOffTime>();
		if (!_autoOffOnPowerProp.getValueInitialized())
		{
			_autoOffOnPowerProp.GetValue(500, val);
		}

		val.item = _autoOffOnPowerProp.getValue();

		return val;
	}

	public void setAutoOffOnPower(AutoOffTime value)
	{
		_autoOffOnPowerProp.SetValue(500, value);
	}

	/**
	 * Works like getAutoOffOnBattery. The stored array is the same one
	 * usbStatusProp_PropertyChanged reads port A and B from.
	 */
	public Ref<HardwareID[]> getUsbStatus() {
		Ref<HardwareID[]> val = new Ref<HardwareID[]>();
		if (!_usbStatusProp.getValueInitialized())
		{
			_usbStatusProp.GetValue(500, val);
		}

		val.item = _usbStatusProp.getValue();

		return val;
	}
}
