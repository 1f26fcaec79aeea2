/*
 * Hosts one device on top of a device interface. The constructor builds properties, commands,
 * functions and events bound to message types, registers them with the base host, and subscribes
 * to the interface's exception and trace events. Getters return cached property values or request
 * them from the device with a timeout, and a failed model or serial-number read flags the device
 * as unresponsive. Firmware update runs in a fixed order: TryUnlock answers the device's challenge
 * with a key derived from the serial number, UploadPayload sends the image in checked chunks, and
 * the flash function reports the outcome.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceCommand;
import com.daldevex.fit.devices.DeviceCommandT;
import com.daldevex.fit.devices.DeviceEvent;
import com.daldevex.fit.devices.DeviceFunctionT;
import com.daldevex.fit.devices.DeviceFunctionTP;
import com.daldevex.fit.devices.DeviceHostBase;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.ReadOnlyDeviceProperty;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

/**
 * The unlock flag and wait handles are shared between the event handlers wired up in the
 * constructor and the blocking TryUnlock. The handlers set the flag and signal the handles, and
 * TryUnlock waits on the handles and then reads the flag.
 */
public class SCFDeviceHostBase extends DeviceHostBase
    implements IDisposable
{
	private final ILogger _Logger = FCMLog.getLogger(this);
	private final ILogger _outMsgLogger = FCMLog.getLogger("SCF Dev Out Msg");
	private final ILogger _inMsgLogger = FCMLog.getLogger("SCF Dev In Msg");
	
	/**
	 * Wait timeout for property reads that have no literal of their own. GetModel and TryUnlock
	 * pass longer literal values instead.
	 */
	protected static Integer DEFAULT_TIMEOUT = 500;
	/**
	 * Wait timeout used when sending the computed challenge answer in
	 * unlockChallenge_MessageReceived.
	 */
	protected static Integer DEFAULT_UNLOCK_TIMEOUT = 1000;
	
	/**
	 * Changed only through setIsUnlocked, which the unlock state and response events call.
	 * TryUnlock returns this flag after its waits.
	 */
	protected boolean _isUnlocked;
	protected boolean _isUnresponsive;

	/**
	 * Held weakly, so the latest host can still be garbage collected. getLatestInstance then
	 * returns null.
	 */
	private static WeakReference<SCFDeviceHostBase> _LatestInstance;
	
	/**
	 * Summary:
	 *     Initializes a new instance of SCFDeviceHostBase with the specified interface
	 * 
	 * Parameters:
	 * 
	 * deviceInterface:
	 *     The interface to use for communication between the host and the device
	 */
	public SCFDeviceHostBase(SCFDeviceInterfaceBase deviceInterface)
	{
		// Both exception events of the interface share one handler. That handler posts each
		// unhandled exception to the application exception handler.
		super(deviceInterface);
        {
            deviceInterface.InputProcException().AddHandler(new IEventHandlerT<ExceptionEventArgs>() { @Override
			public void Invoke(Object sender, ExceptionEventArgs e) { devInterface_ExceptionThrown(sender, e); } });
            deviceInterface.OutputProcException().AddHandler(new IEventHandlerT<ExceptionEventArgs>() { @Override
			public void Invoke(Object sender, ExceptionEventArgs e) { devInterface_ExceptionThrown(sender, e); } });
		}
	
		//Configure properties and events and Register them
		_AdHocCommand = new DeviceCommandT<String>(SmartFiberMessageTypes.AdHocCommand, _deviceInterface, _abortAllWaitingHandle);
		// Every member is given the same interface and the base host's _abortAllWaitingHandle.
		// Each string property starts from "", and the firmware version starts from 0.0.0.0.
		_Model = new ReadOnlyDeviceProperty<String>(String.class, "Model", SmartFiberMessageTypes.Model, _deviceInterface, "", _abortAllWaitingHandle);
		_SerialNumber = new ReadOnlyDeviceProperty<String>(String.class, "SerialNumber", SmartFiberMessageTypes.SerialNumber, _deviceInterface, "", _abortAllWaitingHandle);
		_Label = new ReadOnlyDeviceProperty<String>(String.class, "Label", SmartFiberMessageTypes.Label, _deviceInterface, "",_abortAllWaitingHandle);
		// Time 0 marks the manufacturing date as not yet parsed. GetManufacturingDate fills it
		// from the label on demand.
		_ManufacturingDate = new Date(0);
		_HardwareAssembly = new ReadOnlyDeviceProperty<String>(String.class, "HardwareAssembly", SmartFiberMessageTypes.HardwareAssembly, _deviceInterface, "", _abortAllWaitingHandle);
		_HardwareVersion = new ReadOnlyDeviceProperty<String>(String.class, "HardwareVersion", SmartFiberMessageTypes.HardwareVersion, _deviceInterface, "", _abortAllWaitingHandle);
		_FirmwareVersion = new ReadOnlyDeviceProperty<Version>(Version.class,"FirmwareVersion", SmartFiberMessageTypes.FirmwareVersion, _deviceInterface, new Version("0.0.0.0"), _abortAllWaitingHandle);
		_Status = new DeviceCommand(SmartFiberMessageTypes.Status, _deviceInterface, _abortAllWaitingHandle);
		_echoCommand = new EchoCommand(_deviceInterface, _abortAllWaitingHandle);

        super.RegisterMember(_AdHocCommand); 
        super.RegisterMember(_Model); 
        super.RegisterMember(_SerialNumber);
        super.RegisterMember(_Label); 
        super.RegisterMember(_HardwareAssembly); 
        super.RegisterMember(_HardwareVersion); 
        super.RegisterMember(_FirmwareVersion);
        super.RegisterMember(_Status);
        super.RegisterMember(_echoCommand);

		//Unlock Members
		_UnlockRequest = new DeviceCommand(SmartFiberMessageTypes.Unlock,_deviceInterface, _abortAllWaitingHandle);
		// Sends the computed challenge answer as a Long and waits for a Boolean reply.
		// _UnlockResponseEvent is bound to the same UnlockResponse message type.
		_UnlockFunction = new DeviceFunctionTP<Boolean,Long>(SmartFiberMessageTypes.UnlockResponse,_deviceInterface,_abortAllWaitingHandle);
		_UnlockChallengeEvent = new DeviceEvent<Integer>(SmartFiberMessageTypes.UnlockChallenge);
		_UnlockStateEvent = new DeviceEvent<Boolean>(SmartFiberMessageTypes.UnlockState);
		// TryUnlock waits on this handle for the first and second unlock state messages.
		_UnlockStateEvent.RegisterWaitHandle(_UnlockStateWaitHandle);
		_UnlockResponseEvent = new DeviceEvent<Boolean>(SmartFiberMessageTypes.UnlockResponse);
		
		//Add to collection
		super.RegisterMember(_UnlockFunction);
		super.RegisterMember(_UnlockResponseEvent);
		super.RegisterMember(_UnlockChallengeEvent);
		super.RegisterMember(_UnlockStateEvent);
		
		//Attach Event handlers
		_UnlockChallengeEvent.RegisterWaitHandle(_UnlockChallengeWaitHandle);
        // The Integer challenge is widened to long before the answer is computed and sent.
        _UnlockChallengeEvent.MessageReceived().AddHandler(new IActionT<Integer>(){ @Override
		public void Invoke(Integer item) {unlockChallenge_MessageReceived((long) item.intValue());}});
		_UnlockStateEvent.MessageReceived().AddHandler(new IActionT<Boolean>(){ @Override
		public void Invoke(Boolean item){unlockStateEvent_MessageReceived(item);}});
		// Response messages go to the same handler as state messages. A Boolean reply to the
		// challenge answer therefore sets the unlocked flag directly.
		_UnlockResponseEvent.MessageReceived().AddHandler(new IActionT<Boolean>(){ @Override
		public void Invoke(Boolean item){unlockStateEvent_MessageReceived(item);}});
		
		// Firmware Upload Members
		_FlashFirmware = new DeviceFunctionT<UploadInfo>(SmartFiberMessageTypes.FlashFirmware, _deviceInterface, _abortAllWaitingHandle);
		_UploadPayload = new DeviceFunctionTP<UploadInfo,byte[]>(SmartFiberMessageTypes.UploadPayload, _deviceInterface, _abortAllWaitingHandle);
		_UploadRequest = new DeviceFunctionTP<UploadInfo,UploadRequestInfo>(SmartFiberMessageTypes.UploadRequest, _deviceInterface, _abortAllWaitingHandle);
		_Reset = new DeviceCommand(SmartFiberMessageTypes.Reset, _deviceInterface, _abortAllWaitingHandle);
		
		//Add to Collection
		super.RegisterMember(_FlashFirmware);
		super.RegisterMember(_UploadPayload);
		super.RegisterMember(_UploadRequest);
		
		//Handle the Trace Messages
		deviceInterface.TraceReceivedMessages.AddHandler(new IEventHandlerT<DeviceMessageEventArgs>() { @Override
		public void Invoke(Object sender, DeviceMessageEventArgs e) { devInterface_TraceReceivedMessages(sender, e); } });
		deviceInterface.TraceSendMessages.AddHandler(new IEventHandlerT<DeviceMessageEventArgs>() { @Override
		public void Invoke(Object sender, DeviceMessageEventArgs e) { devInterface_TraceSendMessages(sender, e); } });

		//Keep track of the latest instance
		_LatestInstance = new WeakReference<SCFDeviceHostBase>(this);
	}

    private void devInterface_ExceptionThrown(Object sender, ExceptionEventArgs args)
    {
        // Marking the args handled before posting means an exception already handled by another
        // listener is skipped, and this one is posted at most once.
        if (!args.getHandled())
        {
            args.setHandled(true);
            ExceptionHandler.getInstance().post(args);
        }
    }
    

	//Handles all Trace Messages from the device interface. Prints relevant info.
	protected void devInterface_TraceReceivedMessages(Object sender, DeviceMessageEventArgs e)
	{
		// Messages with type code 86 are never traced. Below, only type codes held as Byte are
		// logged at all.
		if (e != null && e.getMessage() != null && e.getMessage().getTypeCode() != Byte.valueOf((byte) 86))
		{
			Object typeCode = e.getMessage().getTypeCode();
			if(typeCode instanceof Byte)
            {
                // Three type codes are logged as a bracketed tag only, without their payload.
                switch ((byte)typeCode)
                {
                    case 83:
                    {
                        _inMsgLogger.Trace("[StillImage]");
                    }
                        break;
                    case 73:
                    {
                        _inMsgLogger.Trace("[InspectionReport]");
                    }
                        break;

                    case 70:
                    {
                        _inMsgLogger.Trace("[FeatureMap]");
                    }
                        break;

                    default:
                    {
                        // The payload is decoded with the platform default charset. It is logged
                        // only when shorter than 64 characters and not an "ECH = HEART" echo,
                        // which keeps long payloads and those echoes out of the log.
                        String msg = new String(e.getMessage().getData());

                        if (msg.length() < 0x40 && !msg.contains("ECH = HEART"))
                        {
                            _inMsgLogger.Trace(msg);
                        }
                    }
                        break;
                }
            }
		}
	}

	public void devInterface_TraceSendMessages(Object sender, DeviceMessageEventArgs e)
	{
		if (e != null && e.getMessage() != null) {
            String msg = new String(e.getMessage().getData());
            // CR and LF are removed so each outgoing message logs as one line.
            _outMsgLogger.Trace(msg.replaceAll("[\r\n]", ""));
        }
	}

	//Sends the specified command string to the device
	public void SendCommand(String command)
	{
		// Exceptions from the command propagate to the caller. SendAdHocCommand sends the same
		// command but catches them.
		_AdHocCommand.Execute(command);
	}

	
	/// <summary>
	/// Gets the Model string.
	/// </summary>
    public boolean GetModel(Ref<String> model) {
        // The Model string is requested with a longer timeout than the other values,
        // and failing to get it marks the device as unresponsive.
	 	boolean retVal = true;
        //If the model property has a value, use it.
        if (_Model.getValueInitialized()) {
            model.item = _Model.getValue();
        } else {
            retVal = _Model.GetValue(2500, model);
            {
                // A successful read clears the unresponsive flag and a failed one sets it.
                // setIsUnresponsive logs and notifies only when the flag actually changes.
                setIsUnresponsive(!retVal);
            }
        }
        return retVal;
    }

	/// <summary>
	/// Gets the Serial Number of the connected device
	/// </summary>
	public boolean GetSerialNumber(Ref<String> serNo)
	{
		boolean retVal = true;
		//If there is actually a serial number, use it instead of getting it again.
		if (_SerialNumber.getValueInitialized())
		{
			serNo.item = _SerialNumber.getValue();
		}
		else
		{
			retVal = _SerialNumber.GetValue(DEFAULT_TIMEOUT, serNo);
			// The serial-number and model reads are the only getters that update the unresponsive
			// flag. Label, hardware and firmware reads leave it alone.
			setIsUnresponsive(!retVal);
		}
		return retVal;
	}
	/// <summary>
	/// Gets the Label of the connected device. It encodes the date of manufacturing.
	/// </summary>
	public boolean GetLabel(Ref<String> label)
	{
		boolean retVal;
		//If there is a label, use it.
		if (_Label.getValueInitialized())
		{
			label.item = _Label.getValue();
			retVal = true;
		}
		else
		{
			// A fetched value is written into the caller's Ref by GetValue. The cached branch
			// above copies it in itself.
			retVal = _Label.GetValue(DEFAULT_TIMEOUT, label);
		}
		return retVal;
	}


	/// <summary>
	/// Gets the date of Manufacturing. If the Label is for whatever reason not set correctly or is not set at all, it will return the date for time 0.
	/// </summary>
	public Date GetManufacturingDate()
	{ 
		// A zero time means the date was never parsed. A failed parse leaves it at zero, so the
		// label is read and parsed again on the next call.
		if (_ManufacturingDate.getTime() == 0)
		{
			Ref<String> label = new Ref<String>();
			if (!_Label.getValueInitialized())
			{
				// The read's result is ignored. The length check below alone decides whether
				// anything is parsed.
				_Label.GetValue(DEFAULT_TIMEOUT, label); //sets label out parameter
			}
			else
			{
				label.item = _Label.getValue();
			}

			// Layout read from the label: character 0 is a month letter, characters 1–2 the day,
			// characters 3–4 the two-digit year.
			if (label.item != null && label.item.length() > 5)
			{
				try
				{
					Calendar calendar = Calendar.getInstance();
					// Example: label "C1523X" gives year 23 + 2000 = 2023, month index 'C' - 'A' =
					// 2 (March, because Calendar months start at 0), day 15, and time 00:00:00.
					calendar.set(Integer.parseInt(label.item.substring(3,5)) +2000,label.item.substring(0,1).toCharArray()[0] - 'A',Integer.parseInt(label.item.substring(1,3)), 0, 0, 0);
					_ManufacturingDate = calendar.getTime();
				}
				catch (NumberFormatException e)
				{
					// A non-numeric day or year leaves the date at time 0.
					_Logger.Warn("Label does not encode a valid manufacturing date.");
				}
			}

		}
		return _ManufacturingDate;
	}
	/// <summary>
	/// Gets the Hardware Assembly of the device. 
	/// </summary>
	public boolean GetHardwareAssembly(Ref<String> hardwareAssembly)
	{
		boolean retVal;
		//If there is a hardware Assembly, use it.
		if (_HardwareAssembly.getValueInitialized())
		{
			hardwareAssembly.item = _HardwareAssembly.getValue();
			retVal = true;
		}
		else
		{
			retVal = _HardwareAssembly.GetValue(DEFAULT_TIMEOUT, hardwareAssembly);
		}
		return retVal;
	}
	/// <summary>
	/// Gets the Hardware Version
	/// </summary>
	public boolean GetHardwareVersion(Ref<String> hardwareVersion)
	{
		boolean retVal;
		//If there is a hardware version, use it.
		if (_HardwareVersion.getValueInitialized())
		{
			hardwareVersion.item = _HardwareVersion.getValue();
			retVal = true;
		}
		else
		{
			retVal = _HardwareVersion.GetValue(DEFAULT_TIMEOUT, hardwareVersion);
		}
		return retVal;
	}
	/// <summary>
	/// Gets the Firmware Version of the device.
	/// </summary>
	public boolean GetFirmwareVersion(Ref<Version> version)
	{
		boolean retVal;
		//If there is a firmware version, use it. 
		if (_FirmwareVersion.getValueInitialized())
		{
			version.item = _FirmwareVersion.getValue();
			retVal = true;
		}
		else
		{
			retVal = _FirmwareVersion.GetValue(DEFAULT_TIMEOUT, version);
		}
		return retVal;
	}
	
	public void Status()
	{
		_Status.Execute();
	}
	
	public boolean getIsConnected()
	{
		return _deviceInterface.getIsConnected();
	}

    public void Connect()
    {
        // Connects only when not yet connected. The interface state is checked again afterwards,
        // and the outcome is only logged, never returned.
        if (!_deviceInterface.getIsConnected())
        {
            _Logger.Debug("Connecting...");
            _deviceInterface.Connect();
            if (_deviceInterface.getIsConnected())
            {
                _Logger.Debug("Connection successful");
            }
            else
            {
                _Logger.Warn("Failed to connect the device interface");
            }
        }
        else
        {
            _Logger.Trace("Already connected");
        }
    }

	public void Disconnect()
	{

	}

	public String getName()
	{
		return _deviceInterface.getName();
	}



    public void ShowDiagnostics(boolean on)
    {

    }

    public void setIsNotResponding(boolean value)
    {
    	// Public entry point to the protected setter, with the same change-only logging and
    	// notification.
    	setIsUnresponsive(value);
    }


    @Override
    public boolean getIsUnresponsive()
    {
        return _isUnresponsive;
    }
    protected void setIsUnresponsive(boolean value)
    {
        // The guard keeps repeated calls with the same value from logging again or raising another
        // IsUnresponsive notification.
        if (_isUnresponsive != value)
        {
            _isUnresponsive = value;

            if (_isUnresponsive)
            {
                _Logger.Warn("Device appears to be unresponsive");
            }
            else
            {
                _Logger.Info("Device is responsive again.");
            }
            NotifyPropertyChanged("IsUnresponsive");
        }
    }
    
    public void setIsUnlocked(boolean value)
    {
			// Notifies IsUnlocked only on an actual change of the flag.
			if(_isUnlocked != value)
			{
				_isUnlocked = value;
				NotifyPropertyChanged("IsUnlocked");
			}
	}
    
    public boolean getIsUnlocked()
    {
    	return _isUnlocked;
    }


    protected DeviceCommandT<String> _AdHocCommand;
    protected ReadOnlyDeviceProperty<String> _Model;
    protected ReadOnlyDeviceProperty<String> _SerialNumber;
    protected ReadOnlyDeviceProperty<String> _Label;
    private Date _ManufacturingDate;
    protected ReadOnlyDeviceProperty<String> _HardwareAssembly;
    protected ReadOnlyDeviceProperty<String> _HardwareVersion;
    protected ReadOnlyDeviceProperty<Version> _FirmwareVersion;
    protected DeviceCommand _Status;
    protected  EchoCommand _echoCommand;

    //Members for Unlock
    protected DeviceCommand _UnlockRequest; //command
    protected DeviceFunctionTP<Boolean,Long> _UnlockFunction; //Function
    protected DeviceEvent<Integer> _UnlockChallengeEvent; //Event
    protected DeviceEvent<Boolean> _UnlockStateEvent; //Event
    protected DeviceEvent<Boolean> _UnlockResponseEvent; //Event
    /**
     * Both handles start unsignalled. TryUnlock resets them before each attempt.
     */
    protected ManualResetEvent _UnlockChallengeWaitHandle = new ManualResetEvent(false);
    protected ManualResetEvent _UnlockStateWaitHandle = new ManualResetEvent(false);
    
    //Firmware Upload Members
	protected DeviceFunctionT<UploadInfo> _FlashFirmware;
	protected DeviceFunctionTP<UploadInfo, byte[]> _UploadPayload;
	protected DeviceFunctionTP<UploadInfo, UploadRequestInfo> _UploadRequest;
    protected DeviceCommand _Reset;
    
/// <summary>
/// Try to unlock the device in a timely manner. Returns true if successful
/// </summary>
public boolean TryUnlock()
{
	_Logger.Debug("");
	boolean okay = true;
	// The serial number must be known, because getChallengeResponse derives its key from it. It is
	// fetched with a 3000 timeout when not cached, and a failed fetch skips the whole exchange.
	if (!_SerialNumber.getValueInitialized())
	{
		okay = _SerialNumber.GetValue(3000, new Ref<String>());
	}

	if (okay)
	{
		// Both handles are reset before the request is sent, so a signal left from an earlier
		// attempt cannot satisfy the waits below.
		_UnlockStateWaitHandle.Reset();
		_UnlockChallengeWaitHandle.Reset();
		_UnlockRequest.Execute();

		if (_UnlockStateWaitHandle.WaitOne(3000))
		{
			// When the first state message reports locked, the code waits up to 10000 for the
			// challenge. unlockChallenge_MessageReceived answers it as soon as it arrives. The
			// state handle is then reset, so the next wait ends only on a state message received
			// after this point.
			if (!_isUnlocked)
			{
				_UnlockChallengeWaitHandle.WaitOne(10000);

				_UnlockStateWaitHandle.Reset();

				// the device must complete the unlock before we continue
				_UnlockStateWaitHandle.WaitOne(3000);
			}
		}
		else
			_Logger.Warn("UnlockStateWaitHandle wait timed out.");
	}

	if (_isUnlocked)
		_Logger.Debug("Successfully unlocked.");
	else
		_Logger.Warn("Failed to unlock device!");

	// The result is the flag last set by the state or response events, not the outcome of any
	// wait. An unlock reported after a timed-out wait still yields true.
	return _isUnlocked;
}

//When the Unlock State Event is received, find out what the state is. Unlocked or locked
private void unlockStateEvent_MessageReceived(Boolean obj)
{
		setIsUnlocked(obj);
}


private static final long magic1 = 1431520330L;


//when the unlockChallenge is received, process it and respond. 
private void unlockChallenge_MessageReceived(Long obj)
{
	Long myResponse = getChallengeResponse(obj);
	Ref<Boolean> response = new Ref<Boolean>(false);
	// The Boolean reply is written into response but not read here. TryUnlock relies on the state
	// and response events to update the unlocked flag.
	_UnlockFunction.ExecuteAndWait(DEFAULT_UNLOCK_TIMEOUT,response, myResponse);
}

//handle challenge: key derived from the serial number, rotated by bytes of the challenge
private Long getChallengeResponse(Long  challenge)
{
	// The key starts as this constant XORed with the serial number from its third character on,
	// parsed as hex. A serial shorter than two characters, or not hex there, makes this line
	// throw.
	Long key = magic1;
	key ^= Long.parseLong(_SerialNumber.getValue().toString().substring(2),16);

	Long a1, a2, A, d1, d2, D;

	a1 = (challenge     ) & 0xff;
	a2 = (key           ) & 0xffff;
	// Rotates the key's low 16 bits right by the challenge's lowest byte mod 16. Example: a1 = 19
	// gives a shift of 3. For a shift of 0 the left part is a2 << 16, which the 0xffff mask
	// clears, leaving a2 unchanged.
	A  = ((a2 >> (a1 % 16)) | (a2 << (16 - (a1 % 16)))) & 0xffff;

	d1 = (challenge >> 24) & 0xff;
	d2 = (key       >> 16) & 0xffff;
	// Rotates the key's high 16 bits left by the challenge's top byte mod 16. For example, a top
	// byte of 0x05 rotates d2 left by 5.
	D  = ((d2 << (d1 % 16)) | (d2 >> (16 - (d1 % 16)))) & 0xffff;

	key = (D << 16) | A;

	// The rejoined 32 rotated bits are XORed with the challenge. Any bits above 32 in the answer
	// come only from the challenge.
	key = challenge ^ key;
	return key;
}



protected FirmwareResult UpdateFirmware(byte[] firmware)
{
    // Outcomes: a null image gives FirmwareNotFound, and a failed unlock gives UploadFailed. An
    // exception while unlocking gives FirmwareNotFound, and a failed upload or a later exception
    // keeps UploadFailed. Otherwise the flash status decides the result.
    FirmwareResult result;
    if(firmware == null)
    {
        result = FirmwareResult.FirmwareNotFound;
    }
    else
    {
            result = FirmwareResult.UploadFailed;

        try
        {
            // Unlock the device.
            if (!TryUnlock())
            {
                return result;
            }
        }
        catch (Exception ex)
        {
            result = FirmwareResult.FirmwareNotFound;

            _Logger.Error("Fatal error during firmware upload.", ex);
            return result;
        }

        try
        {
                //Upload and flash
                SmartFiberFile firmwareFile = new SmartFiberFile();
                firmwareFile.setData(firmware);

                boolean uploadSuccessful = UploadPayload(firmwareFile);
                if (uploadSuccessful)
                {
                    Ref<UploadInfo> firmwareInfo = new Ref<UploadInfo>();

                    // Flashing starts only after every chunk was uploaded and verified. If no
                    // UploadInfo comes back, getFlashStatus throws, the catch below logs it, and
                    // the result stays UploadFailed.
                    _FlashFirmware.ExecuteAndWait(-1, firmwareInfo);
                    switch (firmwareInfo.item.getFlashStatus())
                    {
                        case 1:
                            result = FirmwareResult.FirmwareSuccess;
                            _Logger.Debug("Firmware update successful!");
                            break;
                        case 0:
                            //The hex file was incorrect
                            result = FirmwareResult.InvalidFirmware;
                            _Logger.Error("Firmware update failed during Intel Hexfile Parsing.");
                            break;
                        case -1:
                            //Writing to the flash failed
                            result = FirmwareResult.CorruptFlash;
                            _Logger.Error("Firmware update failed during flashing. Flash corrupted! Reflash ASAP!");
                            break;
                        // Any other flash status keeps UploadFailed.
                        default:
                            break;
                    }
                }
        }
        catch (Exception e)
        {
            // errors during upload or flashing keep the current result
            _Logger.Error("Error during firmware upload or flashing.", e);
        }
    }
    return result;
}
    

protected boolean UploadPayload(SmartFiberFile file )
{
	// Each chunk is first announced with an upload request carrying its size and offset, then
	// sent. The per-chunk checksums reported by the device are summed for the final check.
	Ref<UploadInfo> uploadInfo = new Ref<UploadInfo>();
		
	boolean retVal = true;
	int offset = 0;
	int send_size = 0;
	int size = file.getData().length;
	int i = 0;
	int checksum = 0;
	int uploadChecksum = 0;
	// The local checksum adds signed byte values into an int. uploadChecksum must reach the same
	// total.
	for( i = 0; i < file.getData().length; i++)
		checksum += file.getData()[i];
	while(size > 0)
	{
		// Chunks are at most 1048576 bytes. Example: a 2,500,000-byte image goes out as 1048576,
		// 1048576 and 402848 bytes at offsets 0, 1048576 and 2097152.
		if(size > 1048576)
			send_size = 1048576;
		else
			send_size = size;
		
		size -= send_size;
        byte[] send_data = new byte[send_size];
        int j=0;
        for(i=offset;j<send_size;j++)
		{
			send_data[j] = file.getData()[i];
			i++;
		}
		
		//Request
		_UploadRequest.ExecuteAndWait(Integer.MAX_VALUE, uploadInfo, new UploadRequestInfo(send_size, offset)); 
		offset += send_size;
		//Upload Payload 
		if(uploadInfo.item == null || uploadInfo.item.getUploadStatus() != 1)
		{
			retVal = false;
			break;
		}
		else if(!_UploadPayload.ExecuteAndWait(2000, uploadInfo, send_data))
		{
			retVal = false;
			break;
		}
		else
		{
			uploadChecksum += uploadInfo.item.getUploadChecksum();
		}
	}
	
	//if everything was okay, then do a last check
	if(retVal)
		{
			// uploadInfo now holds the reply for the last chunk, so its reported size is compared
			// with the last chunk's send_size. An empty image skips the loop and reaches this
			// check with no reply received.
			if(uploadInfo.item == null || uploadInfo.item.getUploadSize() != send_size || uploadChecksum != checksum)
				retVal = false;
			else
				retVal = true;
		}
	
	return retVal;
}
	
public void Reset()
{
	_Reset.Execute();		
}

@Override
public void Dispose() {
    // Disposing the host disposes its device interface. Event handlers attached in the constructor
    // are not removed here.
    if (_deviceInterface != null)
    {
        _deviceInterface.Dispose();
    }
}


public boolean Echo(String echo, int timeoutMS)
{
	return _echoCommand.Execute(echo, timeoutMS);
}
public void Echo(String echo)
{
	_echoCommand.Execute(echo);
}
public static SCFDeviceHostBase getLatestInstance()
{
	// Returns null when no host has been constructed yet or the latest one has been garbage
	// collected.
	return _LatestInstance == null? null : _LatestInstance.get();
}

/// <summary>
/// Sends the specified text to the connected device.
/// </summary>
public void SendAdHocCommand(String cmd)
{
	try
	{
		_AdHocCommand.Execute(cmd);
	} catch (Exception e)
	{
		// Failures are printed rather than thrown, unlike SendCommand, so callers cannot tell
		// whether the command went out.
		e.printStackTrace();
	}
}
}
