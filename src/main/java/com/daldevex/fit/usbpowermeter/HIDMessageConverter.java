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

/**
 * Translates between interface messages and the byte commands of the USB power meter. In every
 * request with data, and in every reply, the first data byte is the command code.
 */
public class HIDMessageConverter implements IMessageConverter {

    private int _LastAddDelWavelengthCmd = 0;
    private IExceptionHandler _exceptionHandler;
    
    public HIDMessageConverter()
    {
        // Installs the shared handler as the process-wide default unless one implementing
        // IExceptionHandler is already set. This affects every thread, not just this converter.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        _exceptionHandler = ExceptionHandler.getInstance();
        
        if (!(currentHandler instanceof IExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);
        }        
    }    
    
    
    /**
     * Builds the request for a named message type. Returns null for an unknown type, for a branch
     * that needs data but got none, and when building fails. Failures are posted to the exception
     * handler, not thrown.
     */
    public DeviceMessage Convert(InterfaceMessage intMsg)
    {
        DeviceMessage msg = null;

        try{
	        // A type missing from the names map gives null here, so the equals call below throws
	        // and ends in the catch.
	        String msgTypeName = OPMMessageTypes.getNamesMap().get((MessageType)intMsg.getMessageType());
	        if (msgTypeName.equals("StoredValueCount"))
	        {
	            msg = new DeviceMessage((byte)0x84);
	        }
	        else if(msgTypeName.equals("RequestStoredValue"))
	        {
	            if (intMsg.getData() != null)
	            {
	                // Data of any type other than Byte throws ClassCastException, which is caught
	                // below.
	                byte[] data = new byte[] 
	                {
	                    (byte)0x86,
	                    (Byte)intMsg.getData()
	                };
	
	
	                msg = new DeviceMessage((byte)0x86, data);
	            }
	        }
	        else if (msgTypeName.equals("ClearStoredValues"))
	        {
	            msg = new DeviceMessage((byte)0x85);
	        }
	        else if (msgTypeName.equals("Threshold"))
	        {
	            // No data means a query (0x41); data means set the threshold (0x40).
	            if (intMsg.getData() == null)
	            {
	                msg = new DeviceMessage((byte)0x41);
	            }
	            else
	            {
	                // The command byte, plus three bytes from offset 1 for WriteDouble.
	                byte[] data = new byte[4];
	                data[0] = (byte)0x40;
	                Double threshold = (Double)intMsg.getData();
	                OPMMessageUtils.WriteDouble(threshold, data, 1);
	
	
	                msg = new DeviceMessage((byte)0x40, data);
	            }
	        }
	        else if (msgTypeName.equals("DeviceType"))
	        {
	            msg = new DeviceMessage((byte)0x72);
	        }
            else if (msgTypeName.equals("FirmwareVersion"))
            {
	            msg = new DeviceMessage((byte)0x70);
            }
            else if (msgTypeName.equals("SerialNumber"))
            {
	            msg = new DeviceMessage((byte)0x80);
            }
            else if (msgTypeName.equals("UnlockChallenge"))
            {
	            msg = new DeviceMessage((byte)0x81);
            }
            else if (msgTypeName.equals("SendCalCommand"))
            {
	            if (intMsg.getData() != null)
	            {
	                ResistorCalibrationInfo calInfo = (ResistorCalibrationInfo)intMsg.getData();
	
	
	                byte[] data = new byte[4];
	
	
	                OPMMessageUtils.WriteDouble(calInfo.getValue(), data, 1);
	
	
	
	
	                // Resistor index 0..7 maps to command 0x51 + index, e.g. 3 gives 0x54. Any
	                // other index leaves msg null.
	                switch (calInfo.getResistor())
	                {
	                    case 0:
	                        data[0] = (byte)0x51;
	                        msg = new DeviceMessage((byte)0x51, data);
	                        break;


	                    case 1:
	                        data[0] = (byte)0x52;
	                        msg = new DeviceMessage((byte)0x52, data);
	                        break;


	                    case 2:
	                        data[0] = (byte)0x53;
	                        msg = new DeviceMessage((byte)0x53, data);
	                        break;


	                    case 3:
	                        data[0] = (byte)0x54;
	                        msg = new DeviceMessage((byte)0x54, data);
	                        break;


	                    case 4:
	                        data[0] = (byte)0x55;
	                        msg = new DeviceMessage((byte)0x55, data);
	                        break;


	                    case 5:
	                        data[0] = (byte)0x56;
	                        msg = new DeviceMessage((byte)0x56, data);
	                        break;


	                    case 6:
	                        data[0] = (byte)0x57;
	                        msg = new DeviceMessage((byte)0x57, data);
	                        break;


	                    case 7:
	                        data[0] = (byte)0x58;
	                        msg = new DeviceMessage((byte)0x58, data);
	                        break;
	                }
	            }
            }
            else if (msgTypeName.equals("Unlock"))
            {
	            byte[] data = new byte[8];
	            data[0] = (byte)0x82;
	            // Needs at least 7 bytes of data; a shorter array throws and is posted.
	            System.arraycopy((byte[])intMsg.getData(), 0, data, 1, 7);

	            msg = new DeviceMessage(Byte.valueOf((byte)0x82), data);
            }
            else if (msgTypeName.equals("Wavelength"))
            {
	            // Same split as Threshold: 0x21 reads and 0x20 sets, with the 16-bit value at
	            // offset 1.
	            if (intMsg.getData() == null)
	            {
	                msg = new DeviceMessage((byte)0x21);
	            }
	            else
	            {
	                byte[] data = new byte[3];


	                data[0] = (byte)0x20;

	                OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()),data,1,false);

	                msg = new DeviceMessage((byte)0x20, data);
	            }
            }
            else if (msgTypeName.equals("ReadingValues"))
            {
	            msg = new DeviceMessage((byte)0x10);
            }
            else if (msgTypeName.equals("SetAutoWaveMode"))
            {
	            if (intMsg.getData() != null)
	            {
	            byte[] autoWavelength = new byte[2];

	            autoWavelength[0] = (byte)0x22;
	            autoWavelength[1] = (((Boolean)intMsg.getData()) ? (byte)0x01 : (byte)0x00);


	            msg = new DeviceMessage((byte)0x22, autoWavelength);
	            }
            }
            else if (msgTypeName.equals("IsRefMode"))
            {
	            if (intMsg.getData() != null)
	            {
	                byte[] data = new byte[2];


	                data[0] = (byte)0x42;
	                data[1] = (((Boolean)intMsg.getData()) ? (byte)0x01 : (byte)0x00);


	                msg = new DeviceMessage((byte)0x42, data);
	            }
            }
            else if (msgTypeName.equals("SetPermMode"))
            {
	            if (intMsg.getData() !=  null)
	            {
	                byte[] permMode = new byte[2];
	                
	                permMode[0] = (byte)0x29;
	                permMode[1] = (((Boolean)intMsg.getData()) ? (byte)0x01 : (byte)0x00);
	
	                msg = new DeviceMessage((byte)0x29, permMode);
	            }
            }
            else if (msgTypeName.equals("StoredWavelengths"))
            {
	            msg = new DeviceMessage((byte)0x26);
            }
            else if (msgTypeName.equals("AddStoredWavelength"))
            {
	            if (intMsg.getData() != null)
	            {
	                byte[] data = new byte[3];


	                data[0] = (byte)0x23;

	                OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()),data,1,false);


	                msg = new DeviceMessage((byte)0x23, data);


	                _LastAddDelWavelengthCmd = 0x23;
	            }
            }
            else if (msgTypeName.equals("DelStoredWavelength"))
            {
	            if (intMsg.getData() != null)
	            {
	                byte[] data = new byte[3];


	                data[0] = (byte)0x24;

	                OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()), data, 1, false);


	                msg = new DeviceMessage((byte)0x24, data);


	                _LastAddDelWavelengthCmd = 0x24;
	            }
            }
            else if (msgTypeName.equals("SetReference"))
            {
	            msg = new DeviceMessage((byte)0x43);
            }
            else if (msgTypeName.equals("BootDevice"))
            {
	            msg = new DeviceMessage((byte)0x0A);
            }
            else if (msgTypeName.equals("CalibrationValues"))
            {
	            msg = new DeviceMessage((byte)0x90);
            }
            else if (msgTypeName.equals("DevicePowerLevel"))
            {
	            msg = new DeviceMessage((byte)0x73);
            }
        } catch (Exception e)
        {
            ConversionErrorEventArgs convErrArgs = new ConversionErrorEventArgs(e);
            _exceptionHandler.post(convErrArgs);
        }
        return msg;
    }


    /**
     * Parses a device reply by its first byte. Null, missing or empty data returns null. Short
     * replies are dropped silently in cases with a length check, while cases without one throw,
     * get posted, and return null.
     */
    public InterfaceMessage Convert(DeviceMessage msg)
    {
        InterfaceMessage intMsg = null;

        if(msg != null && msg.getData() != null && msg.getData().length > 0)
	    {
            try {
	            switch (msg.getData()[0])
	            {
	                case 0x31:
	                    
	                    intMsg = new InterfaceMessage(OPMMessageTypes.ButtonPress, true);
	                    break;
	
	                case 0x30:
	                    
	                    intMsg = new InterfaceMessage(OPMMessageTypes.ButtonRelease, true);
	                    break;
	
	                case 0x11:
	                    // A reading joined from parts 0x11 and 0x12 is 16 bytes, so it passes this
	                    // check.
	                    if (msg.getData().length > 14)
	                    {
	                    	intMsg = new InterfaceMessage(OPMMessageTypes.ReadingValues, new ParsedReadingValue(msg));
	                    }
	                    break;
	
	                case 0x22:
	                    if (msg.getData().length > 1)
	                    {
	                    	intMsg = new InterfaceMessage(OPMMessageTypes.SetAutoWaveMode, OPMMessageUtils.ReadBool(msg.getData()[1]));
	                    }
	                    break;
	
	                case 0x21:
	                    if (msg.getData().length > 2)
	                    {
	                    	intMsg = new InterfaceMessage(OPMMessageTypes.Wavelength, (int)OPMMessageUtils.ReadInt16(msg.getData(),1));
	                    }
	                    break;
	
	                case 0x41:
	                    if (msg.getData().length > 4)
	                    {
	                    	intMsg = new InterfaceMessage(OPMMessageTypes.Threshold, OPMMessageUtils.ReadDouble(msg.getData(), 1));
	                    }
	                    break;
	
	                case 0x43:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.SetReference);
	                    break;
	
	                case 0x42:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.IsRefMode, true);
	                    break;
	
	                //Resistor info
	                case 0x5d:
                    case 0x5e:
	                case 0x5f:
                    case 0x51:
	                case 0x52:
	                case 0x53:
	                case 0x54:
	                case 0x55:
	                case 0x56:
	                case 0x57:
	                case 0x58:
	                {
                        // Replies 0x51..0x58 carry the same codes the other Convert builds from
                        // the resistor index.
                        ResistorCalibrationInfo response = new ResistorCalibrationInfo(0,0);
                        response.setHIDResponse(msg.getData());
	                	intMsg = new InterfaceMessage(OPMMessageTypes.SendCalCommand, response);
                    }
	                    break;
	
	                case (byte)0x90:
	                {
	                    CalibrationValues values = new CalibrationValues();
	                    // Each 6-byte group gives two values, each as b0 + b1/100 + b2/10000, e.g.
	                    // bytes 3, 25, 50 give 3.255. Bytes are signed, so a byte above 0x7F adds
	                    // a negative amount. A length not of the form 1 + 6n makes i + 5 run past
	                    // the end and throws.
	                    for(int i = 1; i < msg.getData().length; i += 6)
	                    {
	                        double val1 = (double)msg.getData()[i] + (double)msg.getData()[i + 1] / (double)100 + (double)msg.getData()[i + 2] /(double) 10000;
                            double val2 = (double)msg.getData()[i + 3] + (double)msg.getData()[i + 4] / (double)100 + (double)msg.getData()[i + 5] / (double)10000;
	
	                        // The first 4 groups fill 8 resistor values and the rest go to
	                        // wavelengths. A joined 55-byte block has 9 groups, so 8 resistor and
	                        // 10 wavelength values.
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
                case 0x5A:
                case 0x5B:
                case 0x5C:
                {
                    WavelengthCalibrationInfo waveresponse
                            = new WavelengthCalibrationInfo(0,0);
                    waveresponse.setHIDResponse(msg.getData());
                    intMsg = new InterfaceMessage(OPMMessageTypes.SendCalCommand, waveresponse);
                    break;
                }
	
	                case 0x26:
	                    HashMap<Integer,StoredWavelength> wavelengths = new HashMap<Integer, StoredWavelength>();
	                    byte[] wavelengthsData = msg.getData();
	                    // The count is at byte 1, then 16-bit wavelengths follow from byte 2. The
	                    // joined 22-byte reply has room for 10. Equal wavelengths collapse into
	                    // one map entry.
	                    int WavelengthCount = OPMMessageUtils.ToInt16(wavelengthsData[1]);
	                    for(int i = 0; i < (WavelengthCount * 2); i += 2)
	                    {
	                        int wavelength = OPMMessageUtils.ReadInt16(wavelengthsData, i + 2);
	                        wavelengths.put(wavelength,new StoredWavelength(wavelength));
	                    }
  
	                    intMsg = new InterfaceMessage(OPMMessageTypes.StoredWavelengths, wavelengths);                    
	                    break;
	
	                case 0x23:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.AddStoredWavelength, OPMMessageUtils.ReadBool(msg.getData()[1]));
	                    break;
	
	                case 0x24:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.DelStoredWavelength, OPMMessageUtils.ReadBool(msg.getData()[1]));
	                    break;
	
	                case (byte)0x84:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.StoredValueCount, OPMMessageUtils.ToInt32(msg.getData()[1]));
	                    break;
	
	                case (byte)0x86:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.RequestStoredValue, new ParsedStoredValue(msg));
	                    break;
	
	                case (byte)0x85:
	                	intMsg = new InterfaceMessage(OPMMessageTypes.ClearStoredValues, true);
	                    break;
	
	                case 0x29:
	                    if (msg.getData().length  > 1)
	                    {
	                        intMsg = new InterfaceMessage(OPMMessageTypes.SetPermMode, Boolean.valueOf(OPMMessageUtils.ReadBool(msg.getData()[1])));
	                    }
	                    break;
	
	                case (byte)0x80:
	                    if (msg.getData().length > 7)
	                    {
	                    	byte[] value = new byte[7];
	                        System.arraycopy(msg.getData(), 1, value, 0, 7);  
	                        intMsg = new InterfaceMessage(OPMMessageTypes.SerialNumber, value);
	                    }
	                    break;
	
	                case (byte)0x81:
	                    if (msg.getData().length > 4)
	                    {
	                    	byte[] data = new byte[4];
	                        System.arraycopy(msg.getData(), 1, data, 0, 4);
	                        
	                        intMsg = new InterfaceMessage(OPMMessageTypes.UnlockChallenge, data);
	                    }
	                    break;
	
	                case (byte)0x82:
	                    if (msg.getData().length > 1)
	                    {
	                        // Compared as a signed byte, so values above 0x7F read as false.
	                        intMsg = new InterfaceMessage(OPMMessageTypes.Unlock, Boolean.valueOf(msg.getData()[1] > 0));
	                    }
	                    break;
	
	                case 0x71:
	                    if (msg.getData().length > 2)
	                    { 
	                        // Major and minor come from bytes 1 and 2, e.g. 0x02 0x05 gives "2.5".
	                        String sValue =(int)msg.getData()[1] + "." + (int)msg.getData()[2];
	                        Version firmVersion = new Version(sValue);
	                        intMsg = new InterfaceMessage(OPMMessageTypes.FirmwareVersion, firmVersion);
	                    }
	                    break;
	
	                case 0x72:
	                    if (msg.getData().length > 1)
	                    {
	                		// Read unsigned. A type code that DeviceType does not know gives no
	                		// message.
	                		short type = OPMMessageUtils.ConvertToUnsigned(msg.getData()[1]);
	
	                		DeviceType dt = DeviceType.fromInt(type);
	                        if (dt != null)
	                        {
	                        	intMsg = new InterfaceMessage(OPMMessageTypes.DeviceType, dt);
	                        }
	                    }
	                    break;
	                case 0x73:
	                    intMsg = new InterfaceMessage(OPMMessageTypes.DevicePowerLevel, OPMMessageUtils.ToInt32(msg.getData()[1]));
	                    break;
	                default:
	                    break;
	            }
            } catch (Exception e)
            {
                ConversionErrorEventArgs convErrArgs = new ConversionErrorEventArgs(e);
                _exceptionHandler.post(convErrArgs);
            }
	    }
        return intMsg;
    }


}
