/*
 * Translates between the application's OPM message types and the raw HID byte frames of a USB
 * power meter, in both directions. Outgoing requests are matched by the type's name and built as
 * DeviceMessage frames whose first byte repeats the command id, followed by any encoded argument.
 * Incoming frames are matched on their first byte and decoded into InterfaceMessage payloads such
 * as versions, booleans, wavelength maps or calibration objects. Both directions catch any
 * exception, post it to the shared exception handler as a ConversionErrorEventArgs and return
 * null, so callers must treat null as "no message".
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.IMessageConverter;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.devices.MessageType;
import com.daldevex.fit.dotnet.ConversionErrorEventArgs;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;

import java.util.HashMap;

public class MinnowMessageConverter implements IMessageConverter
{

    /**
     * Records whether the last wavelength edit built was an add or a delete; it is written by
     * Convert(InterfaceMessage) and starts at 0 until either is sent.
     */
    private int _LastAddDelWavelengthCmd = 0;
    private IExceptionHandler _exceptionHandler;
    
    /**
     * Installs the shared ExceptionHandler as the process-wide default uncaught handler, unless
     * the current default already implements IExceptionHandler, so an existing handler is not
     * replaced; either way this converter posts its own errors to the shared instance.
     */
    public MinnowMessageConverter()
    {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        _exceptionHandler = ExceptionHandler.getInstance();
        if (!(currentHandler instanceof IExceptionHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
        }
    }
    
    @Override
    public DeviceMessage Convert(InterfaceMessage intMsg)
    {
        DeviceMessage msg = null;
        try
        {
            // The type is mapped to its name through OPMMessageTypes; a type with no name gives
            // null, the equals call below then throws, and the catch reports it and returns null.
            String msgTypeName = OPMMessageTypes.getNamesMap().get((MessageType)intMsg.getMessageType());
            if (msgTypeName.equals("StoredValueCount"))
            {
                msg = new DeviceMessage(HIDMessageIDs.GetStoredValueCount);
            }
            else if (msgTypeName.equals("RequestStoredValue"))
            {
                // The payload is the index of the stored value to fetch, cast to Byte and sent as
                // the second byte; without it no message is built.
                if (intMsg.getData() != null)
                {
                    byte[] data = new byte[2];
                    data[0] =HIDMessageIDs.GetStoredValue;
                    data[1] = (Byte)intMsg.getData();
                    msg = new DeviceMessage(HIDMessageIDs.GetStoredValue, data);
                }
            }
            else if (msgTypeName.equals("ClearStoredValues"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.ClearStoredValues);
            }
            else if (msgTypeName.equals("Threshold"))
            { 
                // A null payload means a read of the threshold, a Double payload means a write.
                if (intMsg.getData() == null)
                {
                    msg = new DeviceMessage(HIDMessageIDs.GetThreshold);
                }
                else
                {
                    // The threshold is written from offset 1 into a four-byte frame whose first
                    // byte is the SetThreshold id.
                    byte data[] = new byte[4];
                    data[0] = HIDMessageIDs.SetThreshold;
                    Double threshold = (Double)intMsg.getData();
                    OPMMessageUtils.WriteDouble(threshold, data, 1);
                    msg = new DeviceMessage(HIDMessageIDs.SetThreshold, data);
                }
            }
            else if (msgTypeName.equals("DeviceType"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.GetDeviceType);
            }
            else if (msgTypeName.equals("FirmwareVersion"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.GetFirmwareVer);
            }
            else if (msgTypeName.equals("SerialNumber"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.GetSerialNumber);
            }
            else if (msgTypeName.equals("UnlockChallenge"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.GetUnlockChallenge);
            }
            else if (msgTypeName.equals("SendCalCommand"))
            { 
                // The payload gives a resistor slot from 0 to 7 and a value; the value is written
                // once at offset 1, then the slot picks which Store command id goes into byte 0
                // and into the message.
                if (intMsg.getData() != null)
                {
                    ResistorCalibrationInfo calInfo = (ResistorCalibrationInfo)intMsg.getData();
                    byte data[] = new byte[4];
                    OPMMessageUtils.WriteDouble(calInfo.getValue(), data, 1);
                    // Slot numbers outside 0 to 7 match no case and leave msg null.
                    switch (calInfo.getResistor())
                    {
                        case 0:
                            data[0] = HIDMessageIDs.StoreFirstValue;
                            msg = new DeviceMessage(HIDMessageIDs.StoreFirstValue, data);
                            break;
                        case 1:
                            data[0] = HIDMessageIDs.StoreSecondValue;
                            msg = new DeviceMessage(HIDMessageIDs.StoreSecondValue, data);
                            break;
                        case 2:
                            data[0] = HIDMessageIDs.StoreThirdValue;
                            msg = new DeviceMessage(HIDMessageIDs.StoreThirdValue, data);
                            break;
                        case 3:
                            data[0] = HIDMessageIDs.StoreFourthValue;
                            msg = new DeviceMessage(HIDMessageIDs.StoreFourthValue, data);
                            break;
                        case 4:
                            data[0] = HIDMessageIDs.StoreFifthValue;
                            msg = new DeviceMessage(HIDMessageIDs.StoreFifthValue, data);
                            break;
                        case 5:
                            data[0] = HIDMessageIDs.StoreSixthValue;
                            msg = new DeviceMessage(HIDMessageIDs.StoreSixthValue, data);
                            break;
                        case 6:
                            data[0] = HIDMessageIDs.StoreSeventhValue;
                            msg = new DeviceMessage(HIDMessageIDs.StoreSeventhValue, data);
                            break;
                        case 7:
                            data[0] = HIDMessageIDs.StoreEightValue;
                            msg = new DeviceMessage(HIDMessageIDs.StoreEightValue, data);
                            break;
                    }
                }
            }
            else if (msgTypeName.equals("Unlock"))
            { 
                // Frame is the Unlock id plus seven password bytes; the payload must be a byte
                // array of at least seven bytes, otherwise the cast or copy throws into the catch.
                byte data[] = new byte[8];
                data[0] = HIDMessageIDs.Unlock;
                //The data object contains the password.
                System.arraycopy((byte [])intMsg.getData(), 0, data, 1, 7);
                msg = new DeviceMessage(HIDMessageIDs.Unlock, data);
            }
            else if (msgTypeName.equals("Wavelength"))
            { 
                // As with threshold, a null payload reads the current wavelength and a numeric
                // payload sets it.
                if (intMsg.getData() == null)
                {
                    msg = new DeviceMessage(HIDMessageIDs.GetWavelength);
                }
                else
                {
                    // The wavelength is converted to a 16-bit value and written into bytes 1 and
                    // 2, giving a three-byte frame.
                    byte[] data = new byte[3];
                    data[0] = HIDMessageIDs.SetWavelength;
                    OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()),data, 1, false);
                    msg = new DeviceMessage(HIDMessageIDs.SetWavelength, data);
                }
            }
            else if (msgTypeName.equals("ReadingValues"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.GetReadingValues);
            }
            else if (msgTypeName.equals("SetAutoWaveMode"))
            { 
                // The Boolean payload becomes byte 1: false sends 0, true sends 1.
                if (intMsg.getData() != null)
                {
                    byte[] data = new byte[2];
                    data[0] = HIDMessageIDs.SetAutoWaveMode;
                    data[1] = (((Boolean)intMsg.getData()).booleanValue() == false ? (byte)0 : (byte)1);
                    msg = new DeviceMessage(HIDMessageIDs.SetAutoWaveMode, data);
                }
            }
            else if (msgTypeName.equals("IsRefMode"))
            { 
                // Reference mode is sent with the SetDBMode id, using the same 0 or 1 flag byte.
                if (intMsg.getData() != null)
                {
                    byte[] data = new byte[2];
                    data[0] = HIDMessageIDs.SetDBMode;
                    data[1] = (((Boolean)intMsg.getData()).booleanValue() == false ? (byte)0 : (byte)1);
                    msg = new DeviceMessage(HIDMessageIDs.SetDBMode, data);
                }
            }
            else if (msgTypeName.equals("SetPermMode"))
            { 
                if (intMsg.getData() != null)
                {
                    byte[] data = new byte[2];
                    data[0] = HIDMessageIDs.SetPermMode;
                    data[1] = ((Boolean)intMsg.getData()).booleanValue() ? (byte)1 : (byte)0;
                    msg = new DeviceMessage(HIDMessageIDs.SetPermMode, data);
                }
            }
            else if (msgTypeName.equals("StoredWavelengths"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.GetDeviceWavlengths);
            }
            else if (msgTypeName.equals("AddStoredWavelength"))
            { 
                // Same three-byte layout as setting the wavelength; the command is also remembered
                // in _LastAddDelWavelengthCmd.
                if (intMsg.getData() != null)
                {
                    byte[] data = new byte[3];
                    data[0] = HIDMessageIDs.AddWavelength;
                    OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()),data, 1, false);
                    msg = new DeviceMessage(HIDMessageIDs.AddWavelength, data);
                    _LastAddDelWavelengthCmd = HIDMessageIDs.AddWavelength;
                }
            }
            else if (msgTypeName.equals("DelStoredWavelength"))
            { 
                // Mirror of the add case with the DelWavelength id.
                if (intMsg.getData() != null)
                {
                    byte[] data = new byte[3];
                    data[0] = HIDMessageIDs.DelWavelength;
                    OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()),data, 1, false);
                    msg = new DeviceMessage(HIDMessageIDs.DelWavelength, data);
                    _LastAddDelWavelengthCmd = HIDMessageIDs.DelWavelength;
                }
            }
            else if (msgTypeName.equals("SetReference"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.SetReference);
            }
            else if (msgTypeName.equals("BootDevice"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.BootDevice);
            }
            else if (msgTypeName.equals("CalibrationValues"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.RequestCalValues);
            }
            else if (msgTypeName.equals("DevicePowerLevel"))
            { 
                msg = new DeviceMessage(HIDMessageIDs.PowerLevel);
            }
            
        }
        catch (Exception e)
        {
            // Any exception from casts or encoding is reported here instead of thrown, so the
            // method returns whatever msg held, usually null.
            _exceptionHandler.post(new ConversionErrorEventArgs(e));
        }

        return msg;
    }

    @SuppressWarnings("deprecation")
	@Override
    public InterfaceMessage Convert(DeviceMessage msg)
    {
        InterfaceMessage intMsg = null;

        //Convert from DeviceMessage to InterfaceMessage
        if ((msg != null) && (msg.getData() != null) && (msg.getData().length > 0))
        {
            try
            {
	            // Byte 0 selects the response kind; ids not listed here leave intMsg null.
	            switch (msg.getData()[0])
	            {
	                case HIDMessageIDs.GetFirmwareVer_Resp:
	                    // Firmware Version
	                    if (msg.getData().length > 2)
	                    {
	                        String sValue = new String();
	                        			 // Bytes 1 and 2 become "major.minor", e.g. bytes 2 and 5
	                        			 // give "2.5"; Byte.toString is signed, so bytes above 127
	                        			 // print as negative numbers.
	                        			 sValue = Byte.toString(msg.getData()[1]) + "." + Byte.toString(msg.getData()[2]);
	                       Version firmVersion = new Version(sValue);
	                       intMsg = new InterfaceMessage(OPMMessageTypes.FirmwareVersion, firmVersion);
	                    }
	                    break;
	                    
	                case HIDMessageIDs.GetSerialNumber_Resp:
	                    // Serial Number
	                    if (msg.getData().length > 7)
	                    {
	                        //Remove the id
	                        byte[]value = new byte[7];
	
	                    	// Needs at least eight bytes; the seven bytes after the id are
	                    	// returned as the raw serial number.
	                    	System.arraycopy(msg.getData(), 1, value, 0, 7);
	                        intMsg = new InterfaceMessage(OPMMessageTypes.SerialNumber, value);
	                    }
	                    break;
	                    
	                case HIDMessageIDs.GetUnlockChallenge_Resp:
	                    // Unlock Challenge
	                    if (msg.getData().length > 4)
	                    {
	                        //Remove the id
	                        byte[] data = new byte[4];
	                        // Needs at least five bytes; the four bytes after the id form the
	                        // challenge.
	                        System.arraycopy(msg.getData(), 1, data, 0, 4);
	                        intMsg = new InterfaceMessage(OPMMessageTypes.UnlockChallenge, data);
	                    }
	                    break;
	                    
	                case HIDMessageIDs.Unlock_Resp:
	                    // Unlock Status
	                    if (msg.getData().length > 1)
	                    {
	                        // Byte 1 is signed, so only values 1 to 127 count as unlocked; 0 and
	                        // values 128 to 255 give false.
	                        intMsg = new InterfaceMessage(OPMMessageTypes.Unlock, Boolean
	                                .valueOf((msg.getData()[1] > 0 ? true : false)));
	                    }
	                    break;
	
	                case HIDMessageIDs.GetDeviceType_Resp:
	                    // Device Type
	                    if (msg.getData().length > 1)
	                    {
	                        // Read as unsigned so a byte such as 200 stays 200 rather than -56; a
	                        // code DeviceType does not know yields null and no message.
	                        short type = OPMMessageUtils.ConvertToUnsigned(msg.getData()[1]);
	                        DeviceType dt = DeviceType.fromInt(type);
	                        if (dt != null)
	                        {
	                            intMsg = new InterfaceMessage(OPMMessageTypes.DeviceType, dt);
	                        }
	                    }
	
	                    break;
	                    
	                case HIDMessageIDs.GetWavelength_Resp:
	                    // Wavelength
	                    if (msg.getData().length > 2)
	                    {
	                        // Needs at least three bytes; the wavelength is read as a 16-bit value
	                        // from offset 1.
	                        intMsg = new InterfaceMessage(OPMMessageTypes.Wavelength, Integer.valueOf(OPMMessageUtils.ReadInt16(msg.getData(), 1)));
	                    }
	                    break;
	                    
	                case HIDMessageIDs.SetPermMode_Resp:
	                    // PermMode
	                    if (msg.getData().length > 1)
	                    {
	                        intMsg = new InterfaceMessage(OPMMessageTypes.SetPermMode, OPMMessageUtils.ReadBool(msg.getData()[1]));
	                    }
	                    break;
	                    
	                case HIDMessageIDs.GetThreshold_Resp:
	                    // Threshold
	                    if (msg.getData().length > 4)
	                    {
	                        // Needs at least five bytes: the id plus the bytes the threshold was
	                        // written into.
	                        intMsg = new InterfaceMessage(OPMMessageTypes.Threshold, OPMMessageUtils.ReadDouble(msg.getData(), 1));
	                    }
	                    break;
	                    
	                case HIDMessageIDs.GetReadingValues_Resp:
	                    // Reading Values
	                    if (msg.getData().length > 14)
	                    {
	                        // The whole frame is handed to ParsedReadingValue once it has at least
	                        // fifteen bytes.
	                        intMsg = new InterfaceMessage(OPMMessageTypes.ReadingValues, new ParsedReadingValue(msg));
	                    }
	                    break;
	                    
	                // Button events carry no payload of their own, so the message value is always
	                // true.
	                case HIDMessageIDs.ButtonPress_Resp:
	                    // Button Press
	                    intMsg = new InterfaceMessage(OPMMessageTypes.ButtonPress, Boolean.valueOf(true));
	                    break;
	                    
	                case HIDMessageIDs.ButtonRelease_Resp:
	                    // Button Release
	                    intMsg = new InterfaceMessage(OPMMessageTypes.ButtonRelease, Boolean.valueOf(true));
	                    break;
	
	                case HIDMessageIDs.GetStoredValueCount_Resp:
	                    // Stored Value Count
	                    intMsg = new InterfaceMessage(OPMMessageTypes.StoredValueCount, 
	                    		Integer.valueOf(OPMMessageUtils.ToInt32(msg.getData()[1])));
	                    break;
	                    
	                case HIDMessageIDs.GetStoredValue_Resp:
	                    // Request Stored Value
	                	intMsg = new InterfaceMessage(OPMMessageTypes.RequestStoredValue, new ParsedStoredValue(msg));
	                    break;
	                    
	                case HIDMessageIDs.ClearStoredValues_Resp:
	                    // Clear Stored Values
	                    intMsg = new InterfaceMessage(OPMMessageTypes.ClearStoredValues, Boolean.valueOf(true));
	                    break;
	
	                case HIDMessageIDs.SetReference:
	                    // Set Reference
	                    intMsg = new InterfaceMessage(OPMMessageTypes.SetReference);
	                    break;
	                    
	                case HIDMessageIDs.SetDBMode:
	                    // Reference Mode
	                    intMsg = new InterfaceMessage(OPMMessageTypes.IsRefMode, Boolean.valueOf(true));
	                    break;
	                    
	                case HIDMessageIDs.SetAutoWaveMode_Resp:
	                    // Auto Wavelength
	                    if (msg.getData().length > 1)
	                    {
	                        intMsg = new InterfaceMessage(OPMMessageTypes.SetAutoWaveMode, OPMMessageUtils
	                                .ReadBool(msg.getData()[1]));
	                    }
	                    break;
	
	                case HIDMessageIDs.AddWavelength_Resp:
	                    // Add Stored Wavelength
	                    intMsg = new InterfaceMessage(OPMMessageTypes.AddStoredWavelength, 
	                    		OPMMessageUtils.ReadBool(msg.getData()[1]));
	                    break;
	                    
	                case HIDMessageIDs.DelWavelength_Resp:
	                    // Del Stored Wavelength
	                    intMsg = new InterfaceMessage(OPMMessageTypes.DelStoredWavelength, 
	                    		OPMMessageUtils.ReadBool(msg.getData()[1]));
	                    break;
	                    
	                case HIDMessageIDs.GetDeviceWavlengths_Resp:
	                    // Stored Wavelengths
	                    int WavelengthCount = 0;
	                    HashMap<Integer, StoredWavelength> wavelengths = new HashMap<Integer, StoredWavelength>();
	                    
	                    byte[] wavelengthsData = msg.getData();
	                    // Byte 1 is the number of stored wavelengths, each then taking two bytes
	                    // from offset 2.
	                    WavelengthCount = OPMMessageUtils.ToInt16(wavelengthsData[1]);

	                    // The loop steps two bytes at a time, so a count of 2 reads offsets 2 and
	                    // 4; equal wavelengths share one map key and collapse into a single entry.
	                    for (int index = 0; index < (WavelengthCount * 2); index += 2)
	                    {
	                    int wavelength = OPMMessageUtils.ReadInt16(wavelengthsData, index + 2);
	                	wavelengths.put(wavelength, new StoredWavelength(wavelength));
	                    }
	
	                    intMsg = new InterfaceMessage(OPMMessageTypes.StoredWavelengths, wavelengths);
	                    break;
	                    
	                case HIDMessageIDs.StoreFirstValue://Set resistor calibration
	                case HIDMessageIDs.StoreSecondValue:
	                case HIDMessageIDs.StoreThirdValue:
	                case HIDMessageIDs.StoreFourthValue:
	                case HIDMessageIDs.StoreFifthValue:
	                case HIDMessageIDs.StoreSixthValue:
	                case HIDMessageIDs.StoreSeventhValue:
	                case HIDMessageIDs.StoreEightValue:
	                case HIDMessageIDs.HPWavCal:
	                case HIDMessageIDs.EndCalibration:
	                case HIDMessageIDs.CalSavedToEEProm:
	               {
	                    // All resistor and wavelength-high-point calibration replies share this
	                    // path; the placeholder object is filled from the raw frame by
	                    // setHIDResponse.
	                    ResistorCalibrationInfo response = new ResistorCalibrationInfo(0, 0);
	                    response.setHIDResponse(msg.getData());
	                    intMsg = new InterfaceMessage(OPMMessageTypes.SendCalCommand, response);
	                }
	                    break;
	                case HIDMessageIDs.StoreFirstWavValue://Set wave Calibration
	                case HIDMessageIDs.StoreSecondWavValue:
	                case HIDMessageIDs.StoreThirdWavValue:
	                {
	                    // Wavelength calibration replies use the same pattern with
	                    // WavelengthCalibrationInfo, still tagged as SendCalCommand.
	                    WavelengthCalibrationInfo waveResponse = new WavelengthCalibrationInfo(0, 0);
	                    waveResponse.setHIDResponse(msg.getData());
	                    intMsg = new InterfaceMessage(OPMMessageTypes.SendCalCommand, waveResponse);
	                }
	                    break;
	                    
	                case HIDMessageIDs.ResistorCalValuesPart1:
	                    // Calibration Values
	                    CalibrationValues values = new CalibrationValues();

	                    // Each step consumes six bytes after the id and yields two values, so a
	                    // 25-byte frame gives four steps and eight values.
	                    for (int index = 1; index < msg.getData().length; index += (7 - 1))
	                    {
	                        // Each value is an integer part plus two decimal digit pairs: bytes 3,
	                        // 14 and 15 give 3 + 0.14 + 0.0015 = 3.1415; the bytes are signed, so
	                        // values above 127 subtract.
	                        double val1 = msg.getData()[index] + msg.getData()[index + 1] / 100.0
	                                + msg.getData()[index + 2] / 10000.0;
	                        double val2 = msg.getData()[index + 3] + msg.getData()[index + 4] / 100.0
	                                + msg.getData()[index + 5] / 10000.0;

	                        // The first eight values belong to the resistors, the rest to the wavelengths
	                        if (values.getResistorValues().size() < 8)
	                        {
	                        	values.getResistorValues().add(val1);
	                        	values.getResistorValues().add(val2);
	                        }
	                        else
	                        {
	                        	values.getWavelengthValues().add(val1);
	                        	values.getWavelengthValues().add(val2);
	                        }
	                    }

	                    intMsg = new InterfaceMessage(OPMMessageTypes.CalibrationValues, values);
	                    break;
	                    
	                case HIDMessageIDs.PowerLevel:
	                    // Device Power Level
	                    intMsg = new InterfaceMessage(OPMMessageTypes.DevicePowerLevel, 
	                    		OPMMessageUtils.ToInt32(msg.getData()[1]));
	                    break;
	            }
            }
            catch (Exception e)
            {
                // Decoding failures, including short frames, are posted to the exception handler
                // and the method returns null.
                _exceptionHandler.post(new ConversionErrorEventArgs(e));
            }
        }
        return intMsg;
    }
}
