/*
 * Translates in both directions between the application's interface messages and the power meter's
 * HID byte commands. The outbound Convert looks up the name of the message type and builds a
 * command whose first byte is the HID command code, followed by any encoded argument. The inbound
 * Convert switches on the first byte of a received device message and wraps the parsed value in an
 * interface message. Both directions return null when nothing matches. Any exception thrown while
 * converting is posted to the shared exception handler and does not propagate.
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

public class HIDMessageConverter implements IMessageConverter {

    /**
     * Set to the AddWavelength or DelWavelength code each time one of those commands is built,
     * recording which of the two was produced last.
     */
    private int _LastAddDelWavelengthCmd = 0;
    /**
     * Receives a ConversionErrorEventArgs for every exception caught in either Convert method.
     */
    private IExceptionHandler _exceptionHandler;
    
    public HIDMessageConverter()
    {
        // The shared ExceptionHandler becomes the JVM-wide default uncaught handler only if the
        // current default does not already implement IExceptionHandler. A second converter
        // therefore leaves an installed handler in place.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        _exceptionHandler = ExceptionHandler.getInstance();
        
        if (!(currentHandler instanceof IExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
        }        
    }    
    
    
    /**
     * The name found in the names map decides the branch. A type missing from the map gives a null
     * name, whose equals call throws; that exception is posted and null is returned. Names with no
     * branch, and branches whose required data is null, also return null but post nothing.
     */
    public DeviceMessage Convert(InterfaceMessage intMsg)
    {
        DeviceMessage msg = null;

        try{
	        String msgTypeName = OPMMessageTypes.getNamesMap().get((MessageType)intMsg.getMessageType());
	        if (msgTypeName.equals("StoredValueCount"))
	        {
	            msg = new DeviceMessage(HIDMessageIDs.GetStoredValueCount);
	        }
	        else if(msgTypeName.equals("RequestStoredValue"))
	        {
	            if (intMsg.getData() != null)
	            {
	                // The stored-value index must be a Byte; the command is two bytes, the code
	                // and then the index.
	                byte[] data = new byte[] 
	                {
	                    HIDMessageIDs.GetStoredValue,
	                    (Byte)intMsg.getData()
	                };
	
	
	                msg = new DeviceMessage(HIDMessageIDs.GetStoredValue, data);
	            }
	        }
	        else if (msgTypeName.equals("ClearStoredValues"))
	        {
	            msg = new DeviceMessage(HIDMessageIDs.ClearStoredValues);
	        }
	        else if (msgTypeName.equals("Threshold"))
	        {
	            // No data means a read request. A value means a write: the code at index 0 and the
	            // Double written by WriteDouble from index 1 of a four-byte buffer.
	            if (intMsg.getData() == null)
	            {
	                msg = new DeviceMessage(HIDMessageIDs.GetThreshold);
	            }
	            else
	            {
	                byte[] data = new byte[4];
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
	            if (intMsg.getData() != null)
	            {
	                ResistorCalibrationInfo calInfo = (ResistorCalibrationInfo)intMsg.getData();
	
	
	                byte[] data = new byte[4];
	
	
	                // The value is written from index 1 before the switch, because the resistor
	                // number only chooses which store code fills index 0 and tags the message.
	                // Numbers 0–7 map in order to the eight store codes; any other number leaves
	                // msg null, so no command is produced.
	                OPMMessageUtils.WriteDouble(calInfo.getValue(), data, 1);
	
	
	
	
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
	            byte[] data = new byte[8];
	            data[0] = HIDMessageIDs.Unlock;
	            // The data must be a byte array of at least seven bytes, copied after the code
	            // into an eight-byte command. A null or shorter array makes arraycopy throw, and
	            // that exception is posted.
	            System.arraycopy((byte[])intMsg.getData(), 0, data, 1, 7);

	            msg = new DeviceMessage(Byte.valueOf(HIDMessageIDs.Unlock), data);
            }
            else if (msgTypeName.equals("Wavelength"))
            {
	            if (intMsg.getData() == null)
	            {
	                msg = new DeviceMessage(HIDMessageIDs.GetWavelength);
	            }
	            else
	            {
	                // Setting a wavelength sends three bytes: the code, then the value converted
	                // by ToInt16 and written by WriteInt16 as a 16-bit field at index 1. Add and
	                // delete below use the same layout.
	                byte[] data = new byte[3];


	                data[0] = HIDMessageIDs.SetWavelength;

	                OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()),data,1,false);

	                msg = new DeviceMessage(HIDMessageIDs.SetWavelength, data);
	            }
            }
            else if (msgTypeName.equals("ReadingValues"))
            {
	            msg = new DeviceMessage(HIDMessageIDs.GetReadingValues);
            }
            else if (msgTypeName.equals("SetAutoWaveMode"))
            {
	            if (intMsg.getData() != null)
	            {
	            byte[] autoWavelength = new byte[2];

	            autoWavelength[0] = HIDMessageIDs.SetAutoWaveMode;
	            // A Boolean is sent as a single byte, 0x01 for true and 0x00 for false. IsRefMode
	            // and SetPermMode below use the same two-byte form.
	            autoWavelength[1] = (((Boolean)intMsg.getData()) ? (byte)0x01 : (byte)0x00);


	            msg = new DeviceMessage(HIDMessageIDs.SetAutoWaveMode, autoWavelength);
	            }
            }
            else if (msgTypeName.equals("IsRefMode"))
            {
	            if (intMsg.getData() != null)
	            {
	                byte[] data = new byte[2];


	                data[0] = HIDMessageIDs.SetDBMode;
	                data[1] = (((Boolean)intMsg.getData()) ? (byte)0x01 : (byte)0x00);


	                msg = new DeviceMessage(HIDMessageIDs.SetDBMode, data);
	            }
            }
            else if (msgTypeName.equals("SetPermMode"))
            {
	            if (intMsg.getData() !=  null)
	            {
	                byte[] permMode = new byte[2];
	                
	                permMode[0] = HIDMessageIDs.SetPermMode;
	                permMode[1] = (((Boolean)intMsg.getData()) ? (byte)0x01 : (byte)0x00);
	
	                msg = new DeviceMessage(HIDMessageIDs.SetPermMode, permMode);
	            }
            }
            else if (msgTypeName.equals("StoredWavelengths"))
            {
	            msg = new DeviceMessage(HIDMessageIDs.GetDeviceWavlengths);
            }
            else if (msgTypeName.equals("AddStoredWavelength"))
            {
	            if (intMsg.getData() != null)
	            {
	                byte[] data = new byte[3];


	                data[0] = HIDMessageIDs.AddWavelength;

	                OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()),data,1,false);


	                msg = new DeviceMessage(HIDMessageIDs.AddWavelength, data);


	                // Assigned only after the command is built, so if WriteInt16 or ToInt16
	                // throws, the previous value remains.
	                _LastAddDelWavelengthCmd = HIDMessageIDs.AddWavelength;
	            }
            }
            else if (msgTypeName.equals("DelStoredWavelength"))
            {
	            if (intMsg.getData() != null)
	            {
	                byte[] data = new byte[3];


	                data[0] = HIDMessageIDs.DelWavelength;

	                OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()), data, 1, false);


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
        } catch (Exception e)
        {
            // Each branch assigns msg as its final step, so a caught exception leaves msg null and
            // the caller receives null after the error is posted.
            ConversionErrorEventArgs convErrArgs = new ConversionErrorEventArgs(e);
            _exceptionHandler.post(convErrArgs);
        }
        return msg;
    }


    public InterfaceMessage Convert(DeviceMessage msg)
    {
        // A null message, null data or empty data returns null with no error posted. Types without
        // a case, or data too short for a case's length check, also return null.
        InterfaceMessage intMsg = null;

        if(msg != null && msg.getData() != null && msg.getData().length > 0)
	    {
            try {
	            switch (msg.getData()[0])
	            {
	                case HIDMessageIDs.ButtonPress_Resp:
	                    
	                    intMsg = new InterfaceMessage(OPMMessageTypes.ButtonPress, true);
	                    break;
	
	                case HIDMessageIDs.ButtonRelease_Resp:
	                    
	                    intMsg = new InterfaceMessage(OPMMessageTypes.ButtonRelease, true);
	                    break;
	
	                case HIDMessageIDs.GetReadingValues_Resp:
	                    // ParsedReadingValue is built only when the message has at least 15 bytes.
	                    if (msg.getData().length > 14)
	                    {
	                    	intMsg = new InterfaceMessage(OPMMessageTypes.ReadingValues, new ParsedReadingValue(msg));
	                    }
	                    break;
	
	                case HIDMessageIDs.SetAutoWaveMode_Resp:
	                    if (msg.getData().length > 1)
	                    {
	                    	intMsg = new InterfaceMessage(OPMMessageTypes.SetAutoWaveMode, OPMMessageUtils.ReadBool(msg.getData()[1]));
	                    }
	                    break;
	
	                case HIDMessageIDs.GetWavelength_Resp:
	                    if (msg.getData().length > 2)
	                    {
	                    	// The 16-bit wavelength is read from index 1, so at least three bytes
	                    	// are required.
	                    	intMsg = new InterfaceMessage(OPMMessageTypes.Wavelength, (int)OPMMessageUtils.ReadInt16(msg.getData(),1));
	                    }
	                    break;
	
	                case HIDMessageIDs.GetThreshold_Resp:
	                    // At least five bytes are required before ReadDouble reads from index 1.
	                    if (msg.getData().length > 4)
	                    {
	                    	intMsg = new InterfaceMessage(OPMMessageTypes.Threshold, OPMMessageUtils.ReadDouble(msg.getData(), 1));
	                    }
	                    break;
	
	                // These two replies are matched on the command codes themselves rather than on
	                // _Resp codes, and nothing after the first byte is read. IsRefMode is always
	                // reported as true.
	                case HIDMessageIDs.SetReference:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.SetReference);
	                    break;
	
	                case HIDMessageIDs.SetDBMode:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.IsRefMode, true);
	                    break;
	
	                //Resistor info
	                case HIDMessageIDs.HPWavCal:
                    case HIDMessageIDs.EndCalibration:
	                case HIDMessageIDs.CalSavedToEEProm:
                    case HIDMessageIDs.StoreFirstValue:
	                case HIDMessageIDs.StoreSecondValue:
	                case HIDMessageIDs.StoreThirdValue:
	                case HIDMessageIDs.StoreFourthValue:
	                case HIDMessageIDs.StoreFifthValue:
	                case HIDMessageIDs.StoreSixthValue:
	                case HIDMessageIDs.StoreSeventhValue:
	                case HIDMessageIDs.StoreEightValue:
	                {
                        // Each of these codes passes the raw bytes to a new
                        // ResistorCalibrationInfo, which interprets them through setHIDResponse.
                        // The wavelength calibration codes below do the same with
                        // WavelengthCalibrationInfo under the same SendCalCommand type.
                        ResistorCalibrationInfo response = new ResistorCalibrationInfo(0,0);
                        response.setHIDResponse(msg.getData());
	                	intMsg = new InterfaceMessage(OPMMessageTypes.SendCalCommand, response);
                    }
	                    break;
	
	                case HIDMessageIDs.ResistorCalValuesPart1:
	                {
	                    CalibrationValues values = new CalibrationValues();
	                    // Walks the block in six-byte groups from index 1, each group giving two
	                    // values as whole + hundredths + ten-thousandths. For example, bytes 3,
	                    // 14, 15 give 3 + 0.14 + 0.0015 = 3.1415. Bytes are read signed, so a byte
	                    // above 127 adds a negative part. For a 55-byte block, i runs 1, 7 … 49:
	                    // nine groups and eighteen values.
	                    for(int i = 1; i < msg.getData().length; i += 6)
	                    {
	                        double val1 = (double)msg.getData()[i] + (double)msg.getData()[i + 1] / (double)100 + (double)msg.getData()[i + 2] /(double) 10000;
                            double val2 = (double)msg.getData()[i + 3] + (double)msg.getData()[i + 4] / (double)100 + (double)msg.getData()[i + 5] / (double)10000;
	
	                        // If the resistor list starts empty, the first four groups fill it
	                        // with eight values and the remaining five go to the wavelength list.
	                        // A length other than 1 plus a multiple of six makes the last group
	                        // read past the end, which throws and is posted.
	                        if(values.getResistorValues().size() < 8)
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
	                }
	            //Wavelength info
                case HIDMessageIDs.StoreFirstWavValue:
                case HIDMessageIDs.StoreSecondWavValue:
                case HIDMessageIDs.StoreThirdWavValue:
                {
                    WavelengthCalibrationInfo waveresponse
                            = new WavelengthCalibrationInfo(0,0);
                    waveresponse.setHIDResponse(msg.getData());
                    intMsg = new InterfaceMessage(OPMMessageTypes.SendCalCommand, waveresponse);
                    break;
                }
	
	                case HIDMessageIDs.GetDeviceWavlengths_Resp:
	                    HashMap<Integer,StoredWavelength> wavelengths = new HashMap<Integer, StoredWavelength>();
	                    byte[] wavelengthsData = msg.getData();
	                    // Byte 1 holds the count, and each wavelength is a 16-bit value from index
	                    // 2 onward; for example, a count of 3 reads offsets 2, 4 and 6. Because
	                    // the map is keyed by wavelength, a repeated value is kept once. A count
	                    // larger than the data throws and is posted.
	                    int WavelengthCount = OPMMessageUtils.ToInt16(wavelengthsData[1]);
	                    for(int i = 0; i < (WavelengthCount * 2); i += 2)
	                    {
	                        int wavelength = OPMMessageUtils.ReadInt16(wavelengthsData, i + 2);
	                        wavelengths.put(wavelength,new StoredWavelength(wavelength));
	                    }
  
	                    intMsg = new InterfaceMessage(OPMMessageTypes.StoredWavelengths, wavelengths);                    
	                    break;
	
	                case HIDMessageIDs.AddWavelength_Resp:
	                	// Add and delete replies read byte 1 without a length check. A one-byte
	                	// reply throws an index error, which is posted, and null is returned.
	                	intMsg = new InterfaceMessage(OPMMessageTypes.AddStoredWavelength, OPMMessageUtils.ReadBool(msg.getData()[1]));
	                    break;
	
	                case HIDMessageIDs.DelWavelength_Resp:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.DelStoredWavelength, OPMMessageUtils.ReadBool(msg.getData()[1]));
	                    break;
	
	                case HIDMessageIDs.GetStoredValueCount_Resp:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.StoredValueCount, OPMMessageUtils.ToInt32(msg.getData()[1]));
	                    break;
	
	                case HIDMessageIDs.GetStoredValue_Resp:
	                	// ParsedStoredValue receives the whole message; no length check is made
	                	// here.
	                	intMsg = new InterfaceMessage(OPMMessageTypes.RequestStoredValue, new ParsedStoredValue(msg));
	                    break;
	
	                case HIDMessageIDs.ClearStoredValues_Resp:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.ClearStoredValues, true);
	                    break;
	
	                case HIDMessageIDs.SetPermMode_Resp:
	                    if (msg.getData().length  > 1)
	                    {
	                        intMsg = new InterfaceMessage(OPMMessageTypes.SetPermMode, Boolean.valueOf(OPMMessageUtils.ReadBool(msg.getData()[1])));
	                    }
	                    break;
	
	                case HIDMessageIDs.GetSerialNumber_Resp:
	                    // The serial number is the seven bytes after the code, so eight bytes are
	                    // required. The unlock challenge below is the four bytes after the code.
	                    if (msg.getData().length > 7)
	                    {
	                    	byte[] value = new byte[7];
	                        System.arraycopy(msg.getData(), 1, value, 0, 7);  
	                        intMsg = new InterfaceMessage(OPMMessageTypes.SerialNumber, value);
	                    }
	                    break;
	
	                case HIDMessageIDs.GetUnlockChallenge_Resp:
	                    if (msg.getData().length > 4)
	                    {
	                    	byte[] data = new byte[4];
	                        System.arraycopy(msg.getData(), 1, data, 0, 4);
	                        
	                        intMsg = new InterfaceMessage(OPMMessageTypes.UnlockChallenge, data);
	                    }
	                    break;
	
	                case HIDMessageIDs.Unlock_Resp:
	                    if (msg.getData().length > 1)
	                    {
	                        // Byte 1 is compared as a signed value: 1 to 127 give true, while zero
	                        // and 0x80 to 0xFF give false.
	                        intMsg = new InterfaceMessage(OPMMessageTypes.Unlock, Boolean.valueOf(msg.getData()[1] > 0));
	                    }
	                    break;
	
	                case HIDMessageIDs.GetFirmwareVer_Resp:
	                    if (msg.getData().length > 2)
	                    { 
	                        // The version text is major.minor, built from bytes 1 and 2 read as
	                        // signed ints; for example, 2 and 5 give "2.5".
	                        String sValue =(int)msg.getData()[1] + "." + (int)msg.getData()[2];
	                        Version firmVersion = new Version(sValue);
	                        intMsg = new InterfaceMessage(OPMMessageTypes.FirmwareVersion, firmVersion);
	                    }
	                    break;
	
	                case HIDMessageIDs.GetDeviceType_Resp:
	                    if (msg.getData().length > 1)
	                    {
	                		// The type byte is widened as unsigned before lookup. If fromInt
	                		// returns null, no message is produced.
	                		short type = OPMMessageUtils.ConvertToUnsigned(msg.getData()[1]);
	
	                		DeviceType dt = DeviceType.fromInt(type);
	                        if (dt != null)
	                        {
	                        	intMsg = new InterfaceMessage(OPMMessageTypes.DeviceType, dt);
	                        }
	                    }
	                    break;
	                case HIDMessageIDs.PowerLevel:
	                    // Reads byte 1 without a length check, like the add and delete replies, so
	                    // a one-byte message ends in a posted error.
	                    intMsg = new InterfaceMessage(OPMMessageTypes.DevicePowerLevel, OPMMessageUtils.ToInt32(msg.getData()[1]));
	                    break;
	                default:
	                    break;
	            }
            } catch (Exception e)
            {
                // Each case assigns intMsg as its final step, so after the error is posted, null
                // is returned.
                ConversionErrorEventArgs convErrArgs = new ConversionErrorEventArgs(e);
                _exceptionHandler.post(convErrArgs);
            }
	    }
        return intMsg;
    }


}
