/*
 * Translates in both directions between high-level InterfaceMessages and the byte-array
 * DeviceMessages exchanged with a USB power meter. ProcessMessage(InterfaceMessage) looks up the
 * name of the message type and builds a command array whose byte 0 repeats the HID command ID. It
 * then raises DeviceMessageReady. ProcessMessage(DeviceMessage) switches on byte 0 of a device
 * reply, parses the bytes after it into a typed value and raises InterfaceMessageReady. In both
 * directions, exceptions thrown during conversion are posted to the shared exception handler
 * instead of reaching the caller, and at most one event is raised per call.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IMessageProcessor;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessageEventArgs;
import com.daldevex.fit.devices.MessageType;
import com.daldevex.fit.dotnet.ConversionErrorEventArgs;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;

import java.util.HashMap;

public class MinnowMessageProcessor implements IMessageProcessor
{
	// Declare fields
	private IExceptionHandler _exceptionHandler = ExceptionHandler.getInstance();
	
	/**
	 * Used to distinguish between Add wavelength and Delete Wavelength commands
	 */
	private int _LastAddDelWavelengthCmd = 0;

	/**
	 * Raised when a low-level device message is ready for transmission
	 */
	public IEventHandlerTEvent<DeviceMessageEventArgs> DeviceMessageReady()
	{
		return _deviceMessageReady;
	}

	/**
	 * Invoked with each outbound DeviceMessage produced by ProcessMessage(InterfaceMessage).
	 */
	private EventHandlerTDelegate<DeviceMessageEventArgs> _deviceMessageReady = new EventHandlerTDelegate<DeviceMessageEventArgs>();
	/**
	 * Raised when a high level message has been decoded from a device message
	 */
	public IEventHandlerTEvent<InterfaceMessageEventArgs> InterfaceMessageReady()
	{
		return _interfaceMessageReady;
	}

	/**
	 * Invoked with each InterfaceMessage decoded by ProcessMessage(DeviceMessage).
	 */
	private EventHandlerTDelegate<InterfaceMessageEventArgs> _interfaceMessageReady = new EventHandlerTDelegate<InterfaceMessageEventArgs>();

	/**
	 * Processes a high level message ready for conversion to a low-level device message which will be raised with the
	 * DeviceMessageReady event
	 */
	public void ProcessMessage(InterfaceMessage intMsg)
	{
		// Stays null when the type name matches no branch, or when a setter-only branch gets null
		// data, so nothing is raised at the end.
		DeviceMessage msg = null;

		String msgTypeName = null;
		
		byte[] data = null;

		try
		{
			// If the type has no entry in the names map, msgTypeName is null and the first equals
			// call throws NullPointerException, which the catch below posts.
			msgTypeName = OPMMessageTypes.getNamesMap().get((MessageType)intMsg.getMessageType());
			if (msgTypeName.equals("StoredValueCount"))
			{
				msg = new DeviceMessage(HIDMessageIDs.GetStoredValueCount);
			}
			else if (msgTypeName.equals("RequestStoredValue"))
			{
				if (intMsg.getData() != null)
				{
					// Byte 0 repeats the command ID and byte 1 is the stored-value index; the data
					// must be a Byte, or the cast throws and the catch reports it.
					data = new byte[2];
					data[0] = HIDMessageIDs.GetStoredValue;
					data[1] = ((Byte)intMsg.getData()).byteValue();
					msg = new DeviceMessage(HIDMessageIDs.GetStoredValue, data);
				}
			}
			else if (msgTypeName.equals("ClearStoredValues"))
			{
				msg = new DeviceMessage(HIDMessageIDs.ClearStoredValues);
			}
			else if (msgTypeName.equals("Threshold"))
			{
				if (intMsg.getData() != null)
				{
					// Byte 0 holds the command ID; WriteDouble encodes the threshold starting at
					// offset 1, leaving bytes 1-3 for it.
					data = new byte[4];
					data[0] = HIDMessageIDs.SetThreshold;

					Double threshold = (Double)intMsg.getData();
					OPMMessageUtils.WriteDouble(threshold, data, 1);

					// This branch raises the setter directly and returns, so the shared msg check
					// is skipped; with null data the branch builds a GetThreshold query instead.
					_deviceMessageReady.Invoke(this, new DeviceMessageEventArgs(new DeviceMessage(HIDMessageIDs.SetThreshold, data)));
					return;

				}
				else
				{
					msg = new DeviceMessage(HIDMessageIDs.GetThreshold);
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
					// Bytes 1-3 hold the calibration value, and byte 0 is filled in by the switch
					// below according to the resistor index.
					data = new byte[4];
					OPMMessageUtils.WriteDouble(calInfo.getValue(), data, 1);
					// The resistor index selects the calibration command code (0x51 - 0x58)
					switch (calInfo.getResistor())
					{
						// A resistor index outside 0..7 matches no case, so msg stays null and no
						// calibration command is raised.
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
					}//switch

				}//if

			}//if
			else if (msgTypeName.equals("Unlock"))
			{
				// Copies exactly 7 bytes of the byte[] data after the command ID; null data or
				// fewer than 7 bytes makes arraycopy throw, and the catch posts it.
				data = new byte[8];
				data[0] = HIDMessageIDs.Unlock;
				System.arraycopy((byte[])intMsg.getData(), 0, data, 1, 7);
				msg = new DeviceMessage(HIDMessageIDs.Unlock, data);
			}
			else if (msgTypeName.equals("Wavelength"))
			{
				if (intMsg.getData() != null)
				{
					data = new byte[3];
					data[0] = HIDMessageIDs.SetWavelength;
					// The value is converted with ToInt16 and written as a 16-bit value into bytes
					// 1-2; like Threshold, the setter is raised directly and the method returns.
					OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()), data, 1, false);
					_deviceMessageReady.Invoke(this, new DeviceMessageEventArgs(new DeviceMessage(HIDMessageIDs.SetWavelength, data)));
					return;
				}
				else
				{
					msg = new DeviceMessage(HIDMessageIDs.GetWavelength);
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
					// The boolean becomes byte 1: 0 for false, 1 for true.
					autoWavelength[1] = (byte)((((Boolean)intMsg.getData()).booleanValue() == false) ? 0 : 1);
					msg = new DeviceMessage(HIDMessageIDs.SetAutoWaveMode, autoWavelength);

				}
			}
			else if (msgTypeName.equals("IsRefMode"))
			{
				if (intMsg.getData() != null)
				{
					data = new byte[2];
					// The IsRefMode setter is sent as a SetDBMode command, with the same 0/1
					// boolean encoding in byte 1.
					data[0] = HIDMessageIDs.SetDBMode;
					data[1] = (((Boolean)intMsg.getData()).booleanValue() == false) ? 0 : (byte)1;
					msg = new DeviceMessage(HIDMessageIDs.SetDBMode, data);
				}
			}
			else if (msgTypeName.equals("SetPermMode"))
			{
				if (intMsg.getData() != null)
				{
					byte[] permMode = new byte[2];
					permMode[0] = HIDMessageIDs.SetPermMode;
					permMode[1] = (byte)(((Boolean)intMsg.getData()).booleanValue() ? 0x01 : 0x00);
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
					data = new byte[3];
					data[0] = HIDMessageIDs.AddWavelength;
					OPMMessageUtils.WriteInt16(OPMMessageUtils.ToInt16(intMsg.getData()), data, 1, false);
					msg = new DeviceMessage(HIDMessageIDs.AddWavelength, data);

					// Recorded only after the command is built, so a request with null data leaves
					// the previous value in place.
					_LastAddDelWavelengthCmd = HIDMessageIDs.AddWavelength;
				}
			}
			else if (msgTypeName.equals("DelStoredWavelength"))
			{
				if (intMsg.getData() != null)
				{
					data = new byte[3];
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


		}
		catch (Exception e)
		{
			_exceptionHandler.post(new ConversionErrorEventArgs(e));
		}

		// Reached by every branch that built msg without returning early; the Threshold and
		// Wavelength setters have already raised their own message.
		if (msg != null)
		{
			_deviceMessageReady.Invoke(this, new DeviceMessageEventArgs(msg));
		}
	}

	/**
	 * Processes a low-level device message ready for conversion to a high level message which will be raised with the 
	 * InterfaceMessageReady event
	 */
	public void ProcessMessage(DeviceMessage msg)
	{
		InterfaceMessage intMsg = null;

		// Null messages and empty payloads are dropped before byte 0 is indexed.
		if (msg == null || msg.getData() == null || msg.getData().length <= 0)
		{
			return;
		}

		// Catch any conversion errors
		try
		{
			
			// Byte 0 is the reply ID; an unrecognised ID falls to default, leaves intMsg null and
			// raises nothing.
			switch (msg.getData()[0])
			{
				case HIDMessageIDs.GetThreshold_Resp:
				{

					// A reply shorter than 5 bytes is ignored rather than passed to ReadDouble at
					// offset 1.
					if (msg.getData().length > 4)
					{
						intMsg = new InterfaceMessage(OPMMessageTypes.Threshold, OPMMessageUtils.ReadDouble(msg.getData(), 1)); 
					}
					break;
				}
				case HIDMessageIDs.GetStoredValueCount_Resp:
				{
					// This case and several others read byte 1 without a length check; a one-byte
					// reply throws ArrayIndexOutOfBoundsException, and the catch posts it.
					intMsg = new InterfaceMessage(OPMMessageTypes.StoredValueCount, OPMMessageUtils.ToInt32(msg.getData()[1]));
					break;
				}
				case HIDMessageIDs.GetStoredValue_Resp:
				{
					intMsg = new InterfaceMessage(OPMMessageTypes.RequestStoredValue, new ParsedStoredValue(msg));
					break;
				}
				case HIDMessageIDs.ClearStoredValues_Resp:
				{
					intMsg = new InterfaceMessage(OPMMessageTypes.ClearStoredValues, true);
					break;
				}
				case HIDMessageIDs.GetWavelength_Resp:
				{
					if (msg.getData().length > 2)
					{
						intMsg = new InterfaceMessage(OPMMessageTypes.Wavelength, OPMMessageUtils.ReadInt16(msg.getData(), 1));
					}
					break;
				}
				// A reply whose ID equals SetDBMode always reports IsRefMode as true, whatever
				// else the payload holds.
				case HIDMessageIDs.SetDBMode:
				{
					intMsg = new InterfaceMessage(OPMMessageTypes.IsRefMode, true);
					break;
				}
				case HIDMessageIDs.SetAutoWaveMode_Resp:
				{
					if (msg.getData().length > 1)
					{
						intMsg = new InterfaceMessage(OPMMessageTypes.SetAutoWaveMode,OPMMessageUtils.ReadBool(msg.getData()[1]));
					}
					break;
				}
				case HIDMessageIDs.AddWavelength_Resp:
				{
					// Byte 1 is passed through ReadBool, and the boolean result becomes the
					// AddStoredWavelength value; DelWavelength_Resp is handled the same way.
					intMsg = new InterfaceMessage(OPMMessageTypes.AddStoredWavelength,OPMMessageUtils.ReadBool(msg.getData()[1]));
					break;
				}
				case HIDMessageIDs.SetPermMode_Resp:
				{
					if (msg.getData().length > 1)
					{
						intMsg = new InterfaceMessage(OPMMessageTypes.SetPermMode,OPMMessageUtils.ReadBool(msg.getData()[1]));
					}
					break;
				}
				case HIDMessageIDs.DelWavelength_Resp:
				{
					intMsg = new InterfaceMessage(OPMMessageTypes.DelStoredWavelength,OPMMessageUtils.ReadBool(msg.getData()[1]));
					break;
				}
				case HIDMessageIDs.GetDeviceWavlengths_Resp:
				{
					// Get data from the device message
					HashMap<Integer,StoredWavelength> wavelengths = new HashMap<Integer,StoredWavelength>();
					byte[] wavelengthsData = msg.getData();

					// The second byte to indicate the number of wavelengths
					int WavelengthCount = OPMMessageUtils.ToInt16(wavelengthsData[1]);
					// Example: the data [ID, 2, a, b, c, d] gives a count of 2; the loop runs i =
					// 0 and i = 2 and reads 16-bit values at offsets 2 and 4.
					for (int i = 0; i < WavelengthCount*2; i+=2)
					{
						// Wavelengths begin at byte 2 and read in 2 byte chunks
						int wavelength = OPMMessageUtils.ReadInt16(wavelengthsData, i+2);
						// The map is keyed by the wavelength, so a duplicate in the reply
						// overwrites the earlier entry and yields one StoredWavelength.
						wavelengths.put(wavelength, new StoredWavelength(wavelength));
					}
							
					// Update interface property
					intMsg = new InterfaceMessage(OPMMessageTypes.StoredWavelengths, wavelengths);
					break;
				}
				case HIDMessageIDs.GetReadingValues_Resp:
				{
					// A reply needs at least 15 bytes before ParsedReadingValue is given the whole
					// message; shorter replies are ignored.
					if (msg.getData().length > 14)
					{
						intMsg = new InterfaceMessage(OPMMessageTypes.ReadingValues, new ParsedReadingValue(msg));
					}
					break;
				}

				case HIDMessageIDs.GetDeviceType_Resp:
				{
					if (msg.getData().length > 1)
					{
						// If fromInt returns null for the converted byte 1, no DeviceType message
						// is raised.
						DeviceType dt = DeviceType.fromInt(OPMMessageUtils.ConvertToUnsigned(msg.getData()[1]));
						if (dt != null)
						{						
							intMsg = new InterfaceMessage(OPMMessageTypes.DeviceType, dt);
						}
					}
					break;
				}
				case HIDMessageIDs.GetFirmwareVer_Resp:
				{
					if (msg.getData().length > 2)
					{
						String sValue = null; 

						// Produces "major.minor" from the signed bytes 1 and 2; for example, bytes
						// 2 and 10 give "2.10". The int casts sign-extend, so a byte above 127
						// prints as a negative number.
						sValue = String.valueOf(((int)msg.getData()[1])) + "." + String.valueOf((int)msg.getData()[2]);

						Version firmVersion = new Version(sValue);
						intMsg = new InterfaceMessage(OPMMessageTypes.FirmwareVersion, firmVersion);
					}
					break;
				}
				case HIDMessageIDs.PowerLevel:
				{
					intMsg = new InterfaceMessage(OPMMessageTypes.DevicePowerLevel, OPMMessageUtils.ToInt32(msg.getData()[1]));
					break;
				}
				case HIDMessageIDs.SetReference:
				{
					intMsg = new InterfaceMessage(OPMMessageTypes.SetReference);
					break;
				}
				case HIDMessageIDs.ButtonPress_Resp:
				{
					intMsg = new InterfaceMessage(OPMMessageTypes.ButtonPress, true);
					break;
				}
				case HIDMessageIDs.ButtonRelease_Resp:
				{
					intMsg = new InterfaceMessage(OPMMessageTypes.ButtonRelease, true);
					break;
				}

				case HIDMessageIDs.GetSerialNumber_Resp:
				{
					// The serial number is the 7 bytes after the ID, which needs at least 8 bytes
					// in the reply.
					if (msg.getData().length > 7)
					{
						byte[] value = new byte[7];
						System.arraycopy(msg.getData(), 1, value, 0, 7);
						intMsg = new InterfaceMessage(OPMMessageTypes.SerialNumber, value);
					}
					break;
				}
				case HIDMessageIDs.GetUnlockChallenge_Resp:
				{
					if (msg.getData().length > 4)
					{
						// The challenge is the 4 bytes that follow the ID, which needs at least 5
						// bytes in the reply.
						byte[] data = new byte[4];
						System.arraycopy(msg.getData(), 1, data, 0, 4);
						intMsg = new InterfaceMessage(OPMMessageTypes.UnlockChallenge, data);
					}
					break;
				}
				case HIDMessageIDs.Unlock_Resp:
				{
					if (msg.getData().length > 1)
					{
						// This is a signed comparison: byte 1 values 1..127 give true, while 0 and
						// any byte with the high bit set give false.
						intMsg = new InterfaceMessage(OPMMessageTypes.Unlock, msg.getData()[1] > 0);
					}
					break;
				}
				// Each of these reply IDs is wrapped in a ResistorCalibrationInfo built with
				// zeros, and setHIDResponse receives the full raw reply. The result is reported as
				// SendCalCommand.
				case HIDMessageIDs.StoreFirstValue:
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
						ResistorCalibrationInfo response = new ResistorCalibrationInfo(0, 0);
						response.setHIDResponse(msg.getData());
						intMsg = new InterfaceMessage(OPMMessageTypes.SendCalCommand, response);
						break;
					}//case
				// Wavelength calibration replies use WavelengthCalibrationInfo but the same
				// SendCalCommand type, so listeners can only tell the two apart by the class of
				// the payload.
				case HIDMessageIDs.StoreFirstWavValue:
				case HIDMessageIDs.StoreSecondWavValue:
				case HIDMessageIDs.StoreThirdWavValue:
					{
						WavelengthCalibrationInfo wresponse = new WavelengthCalibrationInfo(0, 0);
						wresponse.setHIDResponse(msg.getData());
						intMsg = new InterfaceMessage(OPMMessageTypes.SendCalCommand, wresponse);
					}
					break;
				case HIDMessageIDs.ResistorCalValuesPart1:
				{
					CalibrationValues values = new CalibrationValues();					

					// Each 6-byte group after the ID holds two values, each built from whole,
					// hundredths and ten-thousandths bytes; for example, 1, 25, 50 gives 1 + 0.25
					// + 0.005 = 1.255. The first four groups fill the 8 resistor values, and later
					// groups go to the wavelength values. A trailing partial group indexes past
					// the end and throws, and the catch posts it.
					for (int i = 1; i < msg.getData().length; i += 6)
					{
						double val1 = msg.getData()[i] + (double)msg.getData()[i + 1] / 100 + (double)msg.getData()[i + 2] / 10000;
						double val2 = msg.getData()[i + 3] + (double)msg.getData()[i + 4] / 100 + (double)msg.getData()[i + 5] / 10000;
				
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
				}
				default:
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			_exceptionHandler.post(new ConversionErrorEventArgs(e));
		}
		// Raised at most once, and only when a case finished building a message.
		if (intMsg != null)
		{
			_interfaceMessageReady.Invoke(this, new InterfaceMessageEventArgs(intMsg));
		}
	}
	
}
