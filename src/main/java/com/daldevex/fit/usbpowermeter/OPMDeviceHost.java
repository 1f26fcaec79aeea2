/*
 * Hosts an optical power meter behind an IOPMDeviceInterface by registering typed properties,
 * functions, commands and events with DeviceHostBase, then connecting and attempting a
 * challenge-response unlock, all from the constructor. Live readings arrive through the
 * reading-values property and pass through readingValueProp_MessageReceived. That method applies
 * the reference offset and the low-limit pass/fail check from the cached stored-wavelength map
 * before raising ReadingReceived. The map (_storedWavelengths), the reference-mode flag and the
 * unlock flag are host-side state shared by the reading path and the public wavelength, reference
 * and unlock methods. The map stays unloaded until one of the stored-wavelength getters,
 * AddStoredWavelength or DelStoredWavelength fetches it from the device.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DeviceCommand;
import com.daldevex.fit.devices.DeviceCommandT;
import com.daldevex.fit.devices.DeviceEvent;
import com.daldevex.fit.devices.DeviceFunctionT;
import com.daldevex.fit.devices.DeviceFunctionTP;
import com.daldevex.fit.devices.DeviceHostBase;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.devices.ReadOnlyDeviceProperty;
import com.daldevex.fit.dotnet.ActionTDelegate;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class OPMDeviceHost extends DeviceHostBase implements IDiscoverable
{
    // Hardware IDs
    public static final HardwareID DEFAULT_HID_HARDWARE_ID = new HardwareID(1003, 8211);
    /**
     * Ten fixed values that seed the public DefaultWavelengths list below.
     */
    private static final Integer[] DEFAULT_WAVELENGTHS = new Integer[]{780, 820, 850, 980, 1300, 1310, 1480, 1490, 1550, 1625 };
    /**
     * Wrapping Arrays.asList in a new ArrayList gives a list that can grow and shrink, so it is
     * not tied to the backing array. Because it is public and static, one change is seen by every
     * user.
     */
    public static final ArrayList<Integer> DefaultWavelengths = new ArrayList<Integer>(Arrays.asList(DEFAULT_WAVELENGTHS));
    /**
     * Uses its own logger name, so raw send/receive tracing can be turned on apart from the
     * ordinary Logger output.
     */
    protected final ILogger TraceLogger = FCMLog.getLogger("OPMDeviceHost.Trace");
    protected final ILogger Logger = FCMLog.getLogger(this);

    // the device
    protected DeviceTypeProperty  _deviceTypeProp;

    private ReadOnlyDeviceProperty<Version>  _firmwareVersionProp;
    /**
     * Read only on devices that are neither ORCA nor OLP87. GetSerialNumber pads or replaces its
     * value to the 7 bytes that ChallengeResponse is given.
     */
    private ReadOnlyDeviceProperty<byte[]>  _serialNumberProp;
    private DeviceFunctionT<byte[]>  _unlockChallengeFunc;
    private DeviceFunctionTP<Boolean, byte[]>  _unlockFunc;
    private ReadingValuesProperty  _readingValueProp;
    private DeviceProperty<Integer>  _wavelengthProp;
    private DeviceProperty<Boolean>  _autoWavelengthMode;
    private DeviceProperty<Double>  _thresholdValueProp;
    private DeviceProperty<Boolean>  _permPowerMode;
    /**
     * Backing property for the device's wavelength table, keyed by wavelength. Its fetched value
     * replaces _storedWavelengths whenever one of the fetching methods runs.
     */
    private DeviceProperty<HashMap<Integer, StoredWavelength>> _storedWavelengthsProp;
    private DeviceFunctionTP<Boolean, Integer> _addStoredWavelength;
    private DeviceFunctionTP<Boolean, Integer> _delStoredWavelength;
    private DeviceProperty<Integer>  _storedValueCount;
    private DeviceFunctionT<Boolean> _clearStoredValues;
    /**
     * Takes a 1-based byte index and returns the stored reading at that slot; GetStoredValues
     * walks it from 1 up to the stored count.
     */
    private DeviceFunctionTP<IReadingValues, Byte> _requestStoredValue;
    private DeviceProperty<Boolean> _isRefModeProp;
    private DeviceFunctionT<Boolean> _setReference;
    private DeviceCommandT<String> _updateWavelengthParameter;          // format of this command is "XXXX LOW|HIGH|WARNING|REFERENCE N.NN"
    private DeviceFunctionTP<Boolean, String> _EchoUpdateWavelengthComplete; // waits for the device to echo the save-complete message
    /**
     * Registered and read like the other properties, but no method below reads or writes it.
     */
    private DeviceProperty<Integer> _DevicePowerLevel;

    /**
     * Sends the boot command to the device.
     */
    private DeviceCommand _bootDevice;
    /**
     * Sends caller-supplied text through SendCommand. Like _bootDevice, it is built but never
     * passed to RegisterMember.
     */
    private DeviceCommandT<String> _AdHocCommand;

    //ORCA Button Support
    private DeviceEvent<Boolean> _buttonPress;
    /**
     * Both button events are relayed unchanged to ButtonPressed and ButtonReleased subscribers
     * after a debug log line.
     */
    private DeviceEvent<Boolean> _buttonRelease;

    /**
     * Read from the interface after connecting; getModelInfo replaces the placeholder text "HID"
     * once the device type is known.
     */
    private String _modelInfo;

    /**
     * Order matters here. The device-type property must exist before ReadingValuesProperty and
     * StoredReadingFunction, which take it. The reading property must exist before the wavelength,
     * auto-wavelength and reference-mode properties that are built on it. Connect runs only after
     * every member is registered, and unlocking runs only after connecting.
     */
    public OPMDeviceHost(IOPMDeviceInterface deviceInterface)
    {
        super(deviceInterface);

        // Input-side and output-side processing failures both go to one handler. That handler
        // ignores its sender, so passing the anonymous handler as `this` has no effect.
        deviceInterface.InputProcException().AddHandler(new IEventHandlerT<ExceptionEventArgs>()
        {
            @Override
            public void Invoke(Object sender, ExceptionEventArgs e)
            {
                deviceInterface_MessageProcException(this, e);
            }
        });
        deviceInterface.OutputProcException().AddHandler(new IEventHandlerT<ExceptionEventArgs>()
        {
            @Override
            public void Invoke(Object sender, ExceptionEventArgs e)
            {
                deviceInterface_MessageProcException(this, e);
            }
        });

        Logger.Debug("creating device type prop");
        // special device type prop
        _deviceTypeProp = new DeviceTypeProperty(deviceInterface.getIsORCA() ? DeviceType.ORCA : DeviceType.Unknown, _deviceInterface);
        super.RegisterMember(_deviceTypeProp);
        Logger.Debug("device type prop registered");

        // firmware version
        _firmwareVersionProp = new ReadOnlyDeviceProperty<Version>(Version.class, "FirmwareVersion",
                OPMMessageTypes.FirmwareVersion,
                _deviceInterface,
                new Version("0.0.0.0"), null);
        super.RegisterMember(_firmwareVersionProp);

        Logger.Debug("creating serial number prop");
        // serial number
        _serialNumberProp = new ReadOnlyDeviceProperty<byte[]>(byte[].class, "SerialNumber",
                OPMMessageTypes.SerialNumber,
                _deviceInterface,
                new byte[7], null);
        super.RegisterMember(_serialNumberProp);
        Logger.Debug("serial number registered");

        Logger.Debug("creating unlock challenge func");
        // unlock challenge func
        _unlockChallengeFunc = new DeviceFunctionT<byte[]>(OPMMessageTypes.UnlockChallenge, _deviceInterface);
        super.RegisterMember(_unlockChallengeFunc);
        Logger.Debug("unlock challenge registered");

        // unlock func
        Logger.Debug("creating unlock func");
        _unlockFunc = new DeviceFunctionTP<Boolean, byte[]>(OPMMessageTypes.Unlock, _deviceInterface);
        super.RegisterMember(_unlockFunc);
        Logger.Debug("unlock registered");
        Logger.Debug("creating reading values prop");

        _readingValueProp = new ReadingValuesProperty(_deviceTypeProp, _deviceInterface);
        // Every parsed reading goes through the host's reading pipeline before subscribers of
        // ReadingReceived see it.
        _readingValueProp.MessageReceived().AddHandler(new IActionT<EventArgsT<IReadingValues>>()
        {
            @Override
            public void Invoke(EventArgsT<IReadingValues> e)
            {
                readingValueProp_MessageReceived(e.getValue());
            }
        });
        super.RegisterMember(_readingValueProp);
        Logger.Debug("reading values prop registered");

        Logger.Debug("creating wavelength prop");
        // wavelength
        _wavelengthProp = new WavelengthProperty(_readingValueProp, _deviceInterface);
        super.RegisterMember(_wavelengthProp);
        Logger.Debug("wavelength prop registered");

        // auto wavelength mode
        _autoWavelengthMode = new AutoWavelengthModeProperty(_readingValueProp, _deviceInterface);
        super.RegisterMember(_autoWavelengthMode);

        // threshold prop
        _thresholdValueProp = new DeviceProperty<Double>(Double.class, "Threshold",
                OPMMessageTypes.Threshold, _deviceInterface);
        super.RegisterMember(_thresholdValueProp);

        // PermPower Mode prop
        _permPowerMode = new DeviceProperty<Boolean>(Boolean.class, "PermPowerMode",
                OPMMessageTypes.SetPermMode, _deviceInterface);
        super.RegisterMember(_permPowerMode);

        Logger.Debug("creating stored wavelength prop");

        // stored wavelengths prop
        _storedWavelengthsProp = new DeviceProperty<HashMap<Integer, StoredWavelength>>((Class<HashMap<Integer, StoredWavelength>>) (Class<?>) new HashMap<Integer, StoredWavelength>().getClass(),"StoredWavelengths",
                OPMMessageTypes.StoredWavelengths, _deviceInterface);
        super.RegisterMember(_storedWavelengthsProp);

        _addStoredWavelength = new DeviceFunctionTP<Boolean, Integer>(OPMMessageTypes.AddStoredWavelength, _deviceInterface);
        super.RegisterMember(_addStoredWavelength);

        _delStoredWavelength = new DeviceFunctionTP<Boolean, Integer>(OPMMessageTypes.DelStoredWavelength, _deviceInterface);
        super.RegisterMember(_delStoredWavelength);

        Logger.Debug("stored wavelength registered");

        // stored values prop
        _storedValueCount = new DeviceProperty<Integer>(Integer.class, "StoredValueCount",
                OPMMessageTypes.StoredValueCount, _deviceInterface);
        super.RegisterMember(_storedValueCount);

        // clear storeds values function
        _clearStoredValues = new DeviceFunctionT<Boolean>(OPMMessageTypes.ClearStoredValues, _deviceInterface);
        super.RegisterMember(_clearStoredValues);

        // request stored value function
        _requestStoredValue = new StoredReadingFunction(_deviceTypeProp, _deviceInterface);
        super.RegisterMember(_requestStoredValue);

        // reference mode prop
        _isRefModeProp = new RefModeProperty(_readingValueProp, _deviceInterface);
        super.RegisterMember(_isRefModeProp);
        // Keeps _isInRefMode in step with the device's reference-mode property, and raises
        // IsInRefMode through setIsInRefMode when it changes.
        _isRefModeProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
        {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs e)
            {
                isRefMode_PropertyChanged(this, e);
            }
        });

        // set reference
        _setReference = new DeviceFunctionT<Boolean>(OPMMessageTypes.SetReference, _deviceInterface);
        super.RegisterMember(_setReference);

        _updateWavelengthParameter = new DeviceCommandT<String>(OPMMessageTypes.UpdateWavelengthParameter, _deviceInterface);
        super.RegisterMember(_updateWavelengthParameter);

        _EchoUpdateWavelengthComplete = new DeviceFunctionTP<Boolean, String>(OPMMessageTypes.EchoUpdateWavelengthComplete, _deviceInterface);
        super.RegisterMember(_EchoUpdateWavelengthComplete);

        _DevicePowerLevel = new DeviceProperty<Integer>(Integer.class, "DevicePowerLevel",
                OPMMessageTypes.DevicePowerLevel, _deviceInterface);
        super.RegisterMember(_DevicePowerLevel);

        // The boot and ad-hoc commands are not registered. Only the two button events below get
        // RegisterMember in this final block.
        _bootDevice = new DeviceCommand(OPMMessageTypes.BootDevice, _deviceInterface);
        _AdHocCommand = new DeviceCommandT<String>(OPMMessageTypes.AdHocCommand, _deviceInterface);

        _buttonPress = new DeviceEvent<Boolean>(OPMMessageTypes.ButtonPress);
        _buttonRelease = new DeviceEvent<Boolean>(OPMMessageTypes.ButtonRelease);

        super.RegisterMember(_buttonPress);
        super.RegisterMember(_buttonRelease);

        _buttonPress.MessageReceived().AddHandler(new IActionT<Boolean>()
        {
            @Override
            public void Invoke(Boolean e)
            {
                buttonPress_MessageReceived(e);
            }
        });

        _buttonRelease.MessageReceived().AddHandler(new IActionT<Boolean>()
        {
            @Override
            public void Invoke(Boolean e)
            {
                buttonRelease_MessageReceived(e);
            }
        });

        Logger.Debug("connecting...");
        // The connection is given 100 ms to settle before getIsConnected is logged. An
        // interruption only prints its stack trace, and construction goes on.
        _deviceInterface.Connect();
        
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	
        if (_deviceInterface.getIsConnected())
            Logger.Debug("connected");
        else
            Logger.Debug("not connected");

        _modelInfo = deviceInterface.getModelInfo();
        // After a reconnect the host re-reads the firmware version and drops back to locked; see
        // deviceInterface_Reconnected.
        deviceInterface.Reconnected().AddHandler(new IEventHandler()
        {
            @Override
            public void Invoke(Object sender, EventArgs e)
            {
                deviceInterface_Reconnected(sender, e);
            }
        });

        // if available, try to unlock the device
        Ref<byte[]> serNo = new Ref<byte[]>();
        if (GetSerialNumber(serNo))
            if(TryUnlock())
            {
                Ref<IReadingValues> reading = new Ref<IReadingValues>();
                this._readingValueProp.GetValue(1000, reading);
                this._readingValueProp.getValue();
            }
    }

    /**
     * Raised once per accepted reading, after reference and limit handling, with the host as
     * sender.
     */
    private EventHandlerTDelegate<EventArgsT<IReadingValues>> _readingReceivedEvent
            = new EventHandlerTDelegate<EventArgsT<IReadingValues>>();

    public IEventHandlerTEvent<EventArgsT<IReadingValues>> ReadingReceived()
    {
        return _readingReceivedEvent;
    }

    /**
     * Relayed from the registered button events; the Boolean payload is passed through untouched.
     */
    private ActionTDelegate<Boolean> _buttonPressedEvent = new ActionTDelegate<Boolean>();
    public ActionTDelegate<Boolean> ButtonPressed() {return _buttonPressedEvent;}
    private ActionTDelegate<Boolean> _buttonReleasedEvent = new ActionTDelegate<Boolean>();
    public ActionTDelegate<Boolean> ButtonReleased() {return _buttonReleasedEvent;}

    /**
     * Application-wide handler captured when the host is built. Processing exceptions are posted
     * to it only if it is not null.
     */
    private IExceptionHandler _exceptionHandler = ExceptionHandler.getInstance();
    /**
     * Marks the exception handled before posting, so an event whose handled flag is already set is
     * never posted a second time by this host.
     */
    private void deviceInterface_MessageProcException(Object sender, ExceptionEventArgs e)
    {
        if (e.getHandled() == false)
        {
            e.setHandled(true);
            if (_exceptionHandler != null)
                _exceptionHandler.post(e);
        }
    }



    /**
     * Reading the firmware version with a 1 s wait exercises the new link, and its result is
     * discarded. Clearing the unlock state through setIsUnlocked raises IsUnlocked, so a caller
     * must unlock again.
     */
    private void deviceInterface_Reconnected(Object sender, EventArgs e)
    {
        Logger.Debug("Device interface reconnected.");

        Ref<Version> v = new Ref<Version>(null);
        _firmwareVersionProp.GetValue(1000, v);
        setIsUnlocked(false);
    }

    /**
     * Logs only when trace debug is on. Messages whose first byte is the GetReadingValues ID are
     * skipped, so constant reading polls do not flood the log.
     */
    public void deviceInterface_TraceReceivedMessages(Object sender, DeviceMessageEventArgs e)
    {
        if (TraceLogger.getIsDebugEnabled())
            if(e.getMessage().getData()[0] != HIDMessageIDs.GetReadingValues)
				TraceLogger.Debug("Receive: " + OPMMessageUtils.byteArrayToHexString(e.getMessage().getData()));
    }

    /**
     * Like the receive trace, but it also drops echo and Bluetooth heartbeat messages. Only the
     * first data byte, the message ID, is examined.
     */
    public void deviceInterface_TraceSendMessages(Object sender, DeviceMessageEventArgs e)
    {
        if (TraceLogger.getIsDebugEnabled())
        {
            byte cmd = e.getMessage().getData()[0];
            
            if(cmd != HIDMessageIDs.GetReadingValues && cmd != PowerChekMessageIDs.Echo && cmd != PowerChekMessageIDs.BluetoothHeartbeat) //remove clutter
				TraceLogger.Debug("Send:    " + OPMMessageUtils.byteArrayToHexString(e.getMessage().getData()));
        }
    }

    /**
     * Clears the field directly, so unlike setIsUnlocked no IsUnlocked property-changed
     * notification is raised.
     */
    private void deviceInterface_ConnectionTypeChanged(Object sender, EventArgsT<ConnectionType> e)
    {
        Logger.Debug("deviceInterface_ConnectionTypeChanged: _isUnlocked = false");
        _isUnlocked = false;
    }

    /**
     * The cast assumes the reference-mode property raises typed Boolean args; any other args type
     * would throw ClassCastException here.
     */
    private void isRefMode_PropertyChanged(Object sender, PropertyChangedEventArgs args)
    {
        PropertyChangedEventArgsT<Boolean> argsT = (PropertyChangedEventArgsT<Boolean>)args;
        setIsInRefMode(argsT.getNewValue());
    }

    private void buttonPress_MessageReceived(Boolean obj) {
        Logger.Debug("Button Pressed");
        _buttonPressedEvent.Invoke(obj);
    }

    private void buttonRelease_MessageReceived(Boolean obj) {
        Logger.Debug("Button Released");
        _buttonReleasedEvent.Invoke(obj);
    }

    /**
     * The pipeline runs in three steps. First, OnReadingValuesReceived may swap the reading
     * through the Ref or return false to drop it. Next, on ORCA and MP_60/MP_80 the host applies
     * reference mode itself, while other types take the device's own flag. Last, stored-wavelength
     * limits are written into the reading's aux info. For example, with a reading of -12.5, a
     * stored reference of -3.0 and reference mode on, subscribers get -9.5.
     */
    private void readingValueProp_MessageReceived(IReadingValues reading)
    {
        Ref<IReadingValues> temp = new Ref<IReadingValues>();
        temp.item = reading;

        boolean shouldContinue = OnReadingValuesReceived(temp);

        if (shouldContinue == true)
        {
            reading = temp.item;

            // different handling depending on device.
            switch (getDeviceType())
            {
                case ORCA:
                case MP_60:
                case MP_80:
                    int curWave = reading.getWavelength();
                    // The offset applies only when reference mode is on, the map is loaded and the
                    // current wavelength has an entry; otherwise the reading passes through
                    // unchanged.
                    if (getIsInRefMode() && _storedWavelengths != null && _storedWavelengths.containsKey(curWave))
                    {
                        ReadingValue dbReading = new ReadingValue();
                        // A new ReadingValue is built rather than changing the incoming object.
                        // Every field is copied, the reading field gets the reference subtracted,
                        // and the ref-mode flag comes from the host state.
                        dbReading._reading = reading.getReading() - _storedWavelengths.get(curWave).getReference();
                        dbReading._isAutoWavelength = reading.getIsAutoWavelength();
                        dbReading._frequency = reading.getFrequency();
                        dbReading._isRefMode = getIsInRefMode();
                        dbReading._isThresholdExceeded = reading.getIsThresholdExceeded();
                        dbReading._type = reading.getReadingType();
                        dbReading._resistorValue = reading.getResistorValue();
                        dbReading._temperature = reading.getTemperatureValue();
                        dbReading._wavelength = reading.getWavelength();
                        dbReading._auxInfo = reading.getAuxInfo();
                        reading = dbReading;
                    }
                    break;
                default:
                    // take over the ref mode reported by the device
                    setIsInRefMode(reading.getIsRefMode());
                    break;
            }

            if (_storedWavelengths != null)
            {
                if (_storedWavelengths.containsKey(reading.getWavelength()))
                {
                    StoredWavelength storedWave = _storedWavelengths.get(reading.getWavelength());

                    // A NaN low limit means no limit is set, so "Passes" is written only when a
                    // real limit exists.
                    if (Double.isNaN(storedWave.getLowLimit()) == false)
                    {
                        boolean pass = false;
                        if (getIsInRefMode() == true)
                        {
                            // In reference mode the reference is added back to compare absolute
                            // power. For example, -9.5 + -3.0 = -12.5 against a low limit of -15.0
                            // passes.
                            pass = ((reading.getReading() + storedWave.getReference()) >= storedWave.getLowLimit());
                        }
                        else
                        {
                            pass = (reading.getReading() >= storedWave.getLowLimit());
                        }
                        reading.getAuxInfo().Set("Passes", pass);

                    }
                    // LowLimit is always written, even when it is NaN. Reference is written only
                    // if the reading does not already carry one, so a device-supplied value wins.
                    reading.getAuxInfo().Set("LowLimit", storedWave.getLowLimit());
                    if (reading.getAuxInfo().HasProperty("Reference") == false)
                        reading.getAuxInfo().Set("Reference", storedWave.getReference());
                }
            }

            // fire the event
            _readingReceivedEvent.Invoke(this, new EventArgsT<IReadingValues>(reading));
        }
    }

    /**
     * Extension hook: returning false drops the reading before ReadingReceived fires, and setting
     * readings.item replaces the reading used from here on.
     */
    protected boolean OnReadingValuesReceived(Ref<IReadingValues> readings)
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return _deviceInterface.getName();
    }

    public boolean getIsConnected()
    {
        return _deviceInterface.getIsConnected();
    }

    public DeviceType getDeviceType()
    {
        return _deviceTypeProp.getValue();
    }

    /**
     * The type query waits with an Integer.MAX_VALUE timeout, so the first call can block for a
     * long time. Underscores become hyphens, so MP_60 is reported as "MP-60". The result is cached
     * once the placeholder is replaced.
     */
    public String getModelInfo()
    {
        if(_modelInfo.equalsIgnoreCase("HID"))//not yet set, info not available
        {
            Ref<DeviceType> dt = new Ref<DeviceType>(null);
            if(GetDeviceType(Integer.MAX_VALUE, dt))
                if(dt.item != null)
                    _modelInfo = dt.item.toString().replace("_", "-");
        }
		Logger.Debug(String.format("Model: %s",_modelInfo));
        return _modelInfo;
    }

    /**
     * ORCA devices already have their type fixed at construction, so no request is sent for them.
     */
    public void RequestDeviceType()
    {
        if (!((IOPMDeviceInterface)_deviceInterface).getIsORCA())
        {
            _deviceTypeProp.RequestValue();
        }
    }

    // get the device type
    public boolean GetDeviceType(int timeOut, Ref<DeviceType> dt)
    {
        // ORCA and OLP87 are answered from interface flags without a device round trip and always
        // report true; other devices wait up to timeOut for the property.
        boolean z;
        if (((IOPMDeviceInterface)_deviceInterface).getIsORCA())
        {
            dt.item = DeviceType.ORCA;
            z = true;
        }
        else if (((IOPMDeviceInterface)_deviceInterface).getIsOLP87())
        {
            dt.item = DeviceType.OLP87;
            z = true;
        }
        else {
            z = _deviceTypeProp.GetValue(timeOut, dt);
        }

        return z;

    }

    public Version getFirmwareVersion()
    {
        return _firmwareVersionProp.getValue();
    }

    public void RequestFirmwareVersion()
    {
        _firmwareVersionProp.RequestValue();
    }

    public boolean GetFirmwareVersion(int timeOut, Ref<Version> value)
    {
        return _firmwareVersionProp.GetValue(timeOut, value);
    }

    /**
     * For ORCA this returns the UTF-8 bytes of the serial string as text, not the hex-decoded
     * bytes GetSerialNumber produces. A failed encoding is swallowed and yields null.
     */
    public byte[] getSerialNumber()
    {
        byte[] bs;

        if(((IOPMDeviceInterface)_deviceInterface).getIsORCA())
        {
            bs = null;
            try
            {
                bs = ((IOPMDeviceInterface)_deviceInterface).getSerialNumber().getBytes("UTF-8");
            }
            catch(Exception ex){}
        }
        else
            bs = _serialNumberProp.getValue();

        return bs;
    }

    /**
     * ORCA and OLP87 take the serial from the interface and always report true, even when it is
     * null. ORCA strips "0x" and hex-decodes; OLP87 uses the text's bytes in the platform charset.
     * Other devices query with a 1 s wait and always give ChallengeResponse a 7-byte serial. A
     * 5-byte reply is copied into the first 5 of 7 zeroed bytes, and a timeout gives all zeros.
     * The caller's Ref still holds the unpadded bytes.
     */
    public boolean GetSerialNumber(Ref<byte[]> bytes)
    {
        boolean responded;
        IOPMDeviceInterface devInt = Utils.as(_deviceInterface, IOPMDeviceInterface.class);
        if(devInt != null && (devInt.getIsORCA() || devInt.getIsOLP87()))
        {
            if(devInt.getSerialNumber() != null)
            {
                String serNoString = ((IOPMDeviceInterface)_deviceInterface).getSerialNumber().replace("0x", "");
                if(devInt.getIsORCA())
                    bytes.item = OPMMessageUtils.hexStringToByteArray(serNoString);
                else
                {
                    // OLP87: the serial number text is used as is
                    bytes.item = serNoString.getBytes();
                }
            }
            else
                bytes.item = null;
            responded = true;
        }
        else
        {
            responded = _serialNumberProp.GetValue(1000, bytes);
            if(responded)
            {
                if(bytes.item.length < 7)
                {
                    byte[] newBytes = new byte[7];
                    System.arraycopy(bytes.item, 0, newBytes, 0, bytes.item.length);
                    ChallengeResponse.SetSerialNo(newBytes);
                }
                else
                    ChallengeResponse.SetSerialNo(bytes.item);
            }
            else
            {
                ChallengeResponse.SetSerialNo(new byte[7]);
            }
        }

        return responded;
    }

    /**
     * Host-side unlock state; TryUnlock sets it, and reconnects clear it.
     */
    protected boolean _isUnlocked;

    public boolean getIsUnlocked()
    {
        return _isUnlocked;
    }

    /**
     * Notifies IsUnlocked only on an actual change, so repeated sets of the same value are silent.
     */
    protected void setIsUnlocked(boolean value)
    {
        if (_isUnlocked != value)
        {
            _isUnlocked = value;
            NotifyPropertyChanged("IsUnlocked");
        }
    }

    /**
     * Only the three listed interface classes run the challenge-response; any other interface is
     * simply treated as unlocked. The sequence is to mark the device locked, request a challenge
     * (1 s), build the response from it, send the response (1 s) and adopt the reported state. Any
     * step that fails or times out leaves the device locked. Exceptions are printed, and the
     * current state is returned.
     */
    public boolean TryUnlock()
    {
        try
        {
            if (_deviceInterface instanceof OPMDeviceInterfaceBase || _deviceInterface instanceof MinnowDeviceInterface || _deviceInterface instanceof PowerChekDeviceInterface)
            {
                // Seeded with a 7-byte buffer; the challenge function fills this Ref with the
                // device's challenge bytes.
                Ref<byte[]> bytes = new Ref<byte[]>(new byte[7]);
                Ref<Boolean> isUnlocked = null;

                setIsUnlocked(false);
                Logger.Debug("Sending Challenge");
                if (_unlockChallengeFunc.ExecuteAndWait(1000, bytes))
                {
                    Logger.Debug("Code Received");
                    // ChallengeResponse uses the serial given to it earlier by GetSerialNumber, so
                    // that call has to come first for the response to match.
                    bytes.item = ChallengeResponse.BuildResponse(bytes);
                    if (bytes.item != null)
                    {
                        isUnlocked = new Ref<Boolean>(false);
                        Logger.Debug("Sending Response");
                        if (_unlockFunc.ExecuteAndWait(1000, isUnlocked, bytes.item))
                        {
                            Logger.Debug(  "Status: " + (isUnlocked.item ? "Unlocked" : "Locked"));
                            setIsUnlocked(isUnlocked.item);
                        }
                    }
                    else
                    {
                        Logger.Debug("ChallengeResponse is null");
                    }
                }
                return getIsUnlocked();
            }
            else
            {
                setIsUnlocked(true);
            }
		}
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return getIsUnlocked();
    }

    public int getWavelength()
    {
        return _wavelengthProp.getValue();
    }

    /**
     * Sends the request through RequestSetValue, which takes no timeout, unlike the threshold and
     * perm-power setters, which pass one to SetValue.
     */
    public void setWavelength(int value)
    {
        _wavelengthProp.RequestSetValue(value);
    }

    /**
     * Waits with an Integer.MAX_VALUE timeout, so this can block for a very long time on an
     * unresponsive device.
     */
    public boolean GetWavelength(Ref<Integer> value)
    {
        return _wavelengthProp.GetValue(Integer.MAX_VALUE, value);
    }


    public boolean getAutoWavelengthMode()
    {
        return _autoWavelengthMode.getValue();
    }

    public void setAutoWavelengthMode(boolean value)
    {
        _autoWavelengthMode.RequestSetValue(value);
    }

    public boolean GetAutoWavelengthMode(Ref<Boolean> val)
    {
        return _autoWavelengthMode.GetValue(Integer.MAX_VALUE, val);
    }

    /**
     * Host cache of the device's wavelength table, keyed by wavelength. Each fetch replaces it
     * with whatever the Ref holds, possibly null, which is why every user checks for null.
     */
    protected HashMap<Integer, StoredWavelength> _storedWavelengths = new HashMap<Integer, StoredWavelength> ();
    /**
     * Refreshes the cache, then returns just the wavelength numbers in HashMap iteration order,
     * which is not sorted. The output list is always non-null and is empty on failure.
     */
    public boolean GetStoredIntWavelengths(int timeOut, Ref<ArrayList<Integer>> wavelengths)
    {
        Ref<HashMap<Integer, StoredWavelength>> storedWavelengthsRef = new Ref<HashMap<Integer, StoredWavelength>> (null);
        boolean retVal = _storedWavelengthsProp.GetValue(timeOut, storedWavelengthsRef);
        _storedWavelengths = storedWavelengthsRef.item;

        wavelengths.item = new ArrayList<Integer>();
        if(retVal && _storedWavelengths != null)
        {
            for (StoredWavelength curWave : _storedWavelengths.values())
            {
                wavelengths.item.add(curWave.getWavelength());
            }
        }

        return retVal;
    }

    /**
     * Same refresh as GetStoredIntWavelengths, but it returns the full StoredWavelength entries.
     */
    public boolean GetStoredWavelengths(int timeOut, Ref<ArrayList<StoredWavelength>> wavelengths)
    {
        Ref<HashMap<Integer, StoredWavelength>> storedWavelengthsRef = new Ref<HashMap<Integer, StoredWavelength>> (null);
        boolean retVal = _storedWavelengthsProp.GetValue(timeOut, storedWavelengthsRef);
        _storedWavelengths = storedWavelengthsRef.item;

        wavelengths.item = new ArrayList<StoredWavelength>();

        if(retVal && _storedWavelengths != null)
        {
            wavelengths.item.addAll(_storedWavelengths.values());
        }

        return retVal;
    }

    /**
     * The table is fetched (2 s) only when the cache is empty; otherwise the cached map is
     * trusted. After the device confirms, the remembered selection is sent back and a fresh
     * default StoredWavelength is cached, replacing any entry already under that key. The result
     * is the device's answer.
     */
    public boolean AddStoredWavelength(int wavelength)
    {
        Ref<Boolean> retVal = new Ref<Boolean>(false);

        if(_storedWavelengths == null)
        {
            Ref<HashMap<Integer, StoredWavelength>> storedWavelengthsRef = new Ref<HashMap<Integer, StoredWavelength>>(null);
            retVal.item = _storedWavelengthsProp.GetValue(2000, storedWavelengthsRef);
            _storedWavelengths = storedWavelengthsRef.item;
        }
        else
            retVal.item = true;

        if(retVal.item && _storedWavelengths != null)
        {
            // remember the selected wavelength so it can be restored afterwards
            int selectedWav = getWavelength();
            retVal.item = false;
            _addStoredWavelength.ExecuteAndWait(2000, retVal, wavelength);
            if(retVal.item && _storedWavelengths != null)
            {
                setWavelength(selectedWav);
                _storedWavelengths.put(wavelength, new StoredWavelength(wavelength));
            }
        }

        return retVal.item;
    }

    /**
     * The cached entry is removed whether or not the device confirms; the return value still
     * carries the device's answer.
     */
    public boolean DelStoredWavelength(int wavelength)
    {
        Ref<Boolean> refRetVal = new Ref<Boolean>(false);

        if(_storedWavelengths == null)
        {
            Ref<HashMap<Integer, StoredWavelength>> storedWavelengthsRef = new Ref<HashMap<Integer, StoredWavelength>>(null);
            refRetVal.item = _storedWavelengthsProp.GetValue(2000, storedWavelengthsRef);
            _storedWavelengths = storedWavelengthsRef.item;
        }
        else
            refRetVal.item = true;

        if(refRetVal.item && _storedWavelengths != null)
        {
            // remember the selected wavelength so it can be restored afterwards
            int selectedWav = getWavelength();
            refRetVal.item = false;
            _delStoredWavelength.ExecuteAndWait(2000, refRetVal, wavelength);
            _storedWavelengths.remove(wavelength);

            // When the deleted wavelength was selected, the smallest remaining key above it is
            // chosen, falling back to the largest remaining key. For example, with 850, 1310 and
            // 1550, deleting 1310 selects 1550, and deleting 1550 selects 1310. Zero serves as the
            // "none found" marker, and nothing is set if the map is now empty.
            if(selectedWav == wavelength)
            {
                // Sets _wavelength to the next highest wavelength in the list (excluding the deleted one)
                int oldSelectedWave = selectedWav;
                int newSelectedWave = 0;

                for (int wavelengthKey : _storedWavelengths.keySet())
                {
                    if (wavelengthKey > oldSelectedWave && (newSelectedWave == 0 || wavelengthKey < newSelectedWave))
                    {
                        newSelectedWave = wavelengthKey;
                    }
                }

                // If we didn't find one above the wavelength we are deleting, meaning it is
                // the max, then we pick the highest remaining one.
                if (newSelectedWave == 0 && _storedWavelengths.size() > 0)
                {
                    for (int wavelengthKey : _storedWavelengths.keySet())
                    {
                        if (newSelectedWave < wavelengthKey)
                        {
                            newSelectedWave = wavelengthKey;
                        }
                    }

                    setWavelength(newSelectedWave);
                }
                else if (_storedWavelengths.size() > 0)
                {
                    setWavelength(newSelectedWave);
                }
            }
            else
            {
                setWavelength(selectedWav);
            }
        }
        return refRetVal.item;
    }

    /**
     * Fetches once, waiting with an Integer.MAX_VALUE timeout, if the property was never loaded;
     * later calls return the cached value.
     */
    public double getThreshold()
    {
        if (_thresholdValueProp.getValueInitialized() == false)
            _thresholdValueProp.GetValue(Integer.MAX_VALUE, new Ref<Double>(null));
        return _thresholdValueProp.getValue();
    }

    public boolean GetThreshold(Ref<Double> value)
    {
        return _thresholdValueProp.GetValue(Integer.MAX_VALUE, value);
    }

    public void SetThreshold(double value)
    {
        _thresholdValueProp.SetValue(Integer.MAX_VALUE, value);
    }

    /**
     * Reads the count with a 1 s wait, then requests each slot by its 1-based index with a 500 ms
     * wait. The loop gives up after three timeouts. Success needs exactly count readings
     * collected, so a count of 0 succeeds with an empty list, while a single timeout makes it fail
     * even though partial results remain in the list.
     */
    public boolean GetStoredValues(Ref<ArrayList<IReadingValues>> storedValues)
    {
        Logger.Debug("Getting stored values from device...");
        boolean success = false;
        // init list
        storedValues.item = new ArrayList<IReadingValues>();

        // get the count
        Ref<Integer> storedValueCount = new Ref<Integer>(0);
        boolean isOK = _storedValueCount.GetValue(1000, storedValueCount);
        if (isOK)
        {
            Logger.Debug("Stored value count: {0}", storedValueCount.item);
            // step through each item (1-based index)
            int timeOutCount = 0;
            Ref<IReadingValues> reading = new Ref<IReadingValues>(null);
            for (int i = 1; i <= storedValueCount.item && timeOutCount < 3; i++)
            {
                isOK = _requestStoredValue.ExecuteAndWait(500, reading, (byte) i);
                if (isOK)
                {
                    storedValues.item.add(reading.item);
                }
                else
                {
                    timeOutCount++;
                    Logger.Warn("GetStoredValue timed out on index " + i);
                }
            }

            if (storedValues.item.size() == storedValueCount.item)
            {
                success = true;
            }
            else
            {
                success = false;
            }
        }
        else
        {
            Logger.Warn("GetStoredValueCount timed out!");
        }

        return success;
    }

    /**
     * Waits with an Integer.MAX_VALUE timeout and returns the device's boolean answer, which stays
     * false if none is received.
     */
    public boolean ClearStoredValues()
    {
        Ref<Boolean> retVal = new Ref<Boolean>(false);
        _clearStoredValues.ExecuteAndWait(Integer.MAX_VALUE, retVal);
        return retVal.item;
    }

    public IReadingValues getReadingValue()
    {
        return _readingValueProp.getValue();
    }

    public void RequestReadingValues()
    {
        _readingValueProp.RequestValue();
    }

    private boolean _isInRefMode;

    public boolean getIsInRefMode()
    {
        return _isInRefMode;
    }

    protected void setIsInRefMode(boolean value)
    {
        if (_isInRefMode != value)
        {
            _isInRefMode = value;
            NotifyPropertyChanged("IsInRefMode");
        }
    }

    /**
     * OLP87, ORCA and MP_60/MP_80 handle reference mode on the host. If the current wavelength has
     * no cached entry, one is created with the current reading as its reference. The result is
     * true only when a current reading exists. Other types also send the flag to the device,
     * waiting with an Integer.MAX_VALUE timeout, and return false.
     */
    public boolean SetRefMode(boolean on)
    {
        boolean retval = false;

        switch (getDeviceType())
        {
            case OLP87:
            case ORCA:
            case MP_60:
            case MP_80:
                setIsInRefMode(on);
                if (_readingValueProp != null && _readingValueProp.getValue() != null)
                {
                    int curWave = _readingValueProp.getValue().getWavelength();
                    if (_storedWavelengths != null && !_storedWavelengths.containsKey(curWave))
                    {
                        _storedWavelengths.put(curWave, new StoredWavelength(curWave));
                        _storedWavelengths.get(curWave).setReference(_readingValueProp.getValue().getReading());
                    }
                    retval = true;
                }
                break;
            case VP_60:
            case VP_80:
            case PowerChek:
            default:
                setIsInRefMode(on);
                _isRefModeProp.SetValue(Integer.MAX_VALUE, on);
                break;
        }

        return retval;
    }

    /**
     * ORCA only; other types return false and send nothing. Four parameter commands go out, then a
     * 1 s wait for the save-complete echo. Locale.US keeps a decimal point, so an example value is
     * "1550 REFERENCE -3.25". The cache is updated only for a wavelength it already holds.
     */
    public boolean UpdateWavelengthInfo(StoredWavelength waveInfo)
    {
        Ref<Boolean> retVal = new Ref<Boolean>(false);
        if(getDeviceType() == DeviceType.ORCA)
        {
            _updateWavelengthParameter.Execute(String.format(Locale.US, "%d %s %.2f"
                    , waveInfo.getWavelength(),"REFERENCE", waveInfo.getReference()));
            _updateWavelengthParameter.Execute(String.format(Locale.US, "%d %s %.2f"
                    , waveInfo.getWavelength(),"LOW", waveInfo.getLowLimit()));
            _updateWavelengthParameter.Execute(String.format(Locale.US, "%d %s %.2f"
                    , waveInfo.getWavelength(),"HIGH", waveInfo.getHighLimit()));
            _updateWavelengthParameter.Execute(String.format(Locale.US, "%d %s %.2f"
                    , waveInfo.getWavelength(), "WARNING", waveInfo.WarningLimit()));
            _EchoUpdateWavelengthComplete.ExecuteAndWait(1000, retVal, "WAVLENGTH_SAVE_COMPLETE");

            if(retVal.item && _storedWavelengths.containsKey(waveInfo.getWavelength()))
                _storedWavelengths.put(waveInfo.getWavelength(), waveInfo);
        }
        return retVal.item;
    }

    // sets the reference and returns whether it was set
    public boolean SetReference()
    {
        // For the listed types, the current reading becomes the cached reference of the current
        // wavelength. The early returns leave out the device command entirely when the map, the
        // reading or the cache entry is missing. ORCA, VP_60/VP_80 and PowerChek also send
        // SetReference to the device, while MP_60/MP_80 are host-only. Every other type only sends
        // the command.
        boolean retval = false;

        switch (getDeviceType())
        {
            case ORCA:
            case MP_60:
            case MP_80:
            case VP_60:
            case VP_80:
            case PowerChek:
                if (_readingValueProp != null)
                {
                    if (_storedWavelengths == null)
                    {
                        return retval;
                    }

                    if (_readingValueProp.getValue() == null)
                    {
                        return retval;
                    }

                    int curWave = _readingValueProp.getValue().getWavelength();
                    StoredWavelength wavelength = _storedWavelengths.get(curWave);

                    if (wavelength == null)
                    {
                        return retval;
                    }

                    wavelength.setReference(_readingValueProp.getValue().getReading());
                    Logger.Debug("Reference on " + wavelength.getWavelength() + " set to " + wavelength.getReference());
                    retval = true;
                }

                if (getDeviceType() == DeviceType.ORCA || getDeviceType() == DeviceType.VP_60
                    || getDeviceType() == DeviceType.VP_80 || getDeviceType() == DeviceType.PowerChek)
                {
                    _setReference.Execute();
                    retval = true;
                }
                break;
            default:
                _setReference.Execute();
                retval = true;
        }
        return retval;
    }

    public boolean getPermPowerMode()
    {
        return _permPowerMode.getValue();
    }

    public void setPermPowerMode(boolean value)
    {
        _permPowerMode.SetValue(Integer.MAX_VALUE, value);
    }

    /**
     * Disposes the underlying interface.
     */
    public void Dispose()
    {
        _deviceInterface.Dispose();
    }

    /**
     * Reports the interface's unlock flag; it does not run an unlock. TryUnlock does that.
     */
    public boolean PerformUnlock()
    {
        return ((IOPMDeviceInterface)_deviceInterface).getPerformUnlock();
    }

    /**
     * ORCA allows 100 stored wavelengths; every other type allows 10.
     */
    public int getMaxAllowableStoredWavelengths()
    {
        return (getDeviceType() == DeviceType.ORCA ? 100 : 10);
    }

    public void BootDevice()
    {
        _bootDevice.Execute();
    }

    /**
     * Sends arbitrary text through the unregistered ad-hoc command.
     */
    public void SendCommand(String command)
    {
        _AdHocCommand.Execute(command);
    }

    /**
     * Looks up the cached reference for the selected wavelength, returning 0 when the map is not
     * loaded or has no entry for it.
     */
    public double getReference()
    {
        double d = 0;

        if(_storedWavelengths != null)
        {
            StoredWavelength wavelength = _storedWavelengths.get(getWavelength());

            if(wavelength != null)
            {
                d = wavelength.getReference();
            }
        }

        return d;
    }
}
