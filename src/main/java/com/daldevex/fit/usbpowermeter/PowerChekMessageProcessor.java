/*
 * Translates between application-level InterfaceMessages and the power meter's fixed-size device
 * packets, in both directions. Outgoing, ProcessMessage(InterfaceMessage) maps the message type's
 * name to a command byte and payload, pads the result to 8 bytes and raises DeviceMessageReady.
 * Incoming, ProcessMessage(DeviceMessage) passes each record to CollateMessageBytes, which holds
 * multi-record replies in the shared fields _msgBytes, _recordOffset and the per-reply counters
 * until the last record arrives. Convert then parses the assembled bytes by their first byte into
 * an InterfaceMessage raised through InterfaceMessageReady. One buffer serves every multi-record
 * reply, so a first record of any such reply replaces whatever was partly collected.
 */
package com.daldevex.fit.usbpowermeter;

import android.util.Log;

import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IMessageProcessor;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessageEventArgs;
import com.daldevex.fit.devices.MessageType;
import com.daldevex.fit.devices.bluetooth.BluetoothDiscovery;
import com.daldevex.fit.devices.bluetooth.BluetoothStatus;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.Half;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.IPropertyBag;
import com.daldevex.fit.dotnet.PropertyBag;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PowerChekMessageProcessor implements IMessageProcessor
{
	private ILogger _logger = FCMLog.getLogger(BluetoothDiscovery.class);
	/**
	 * Subscribers of DeviceMessageReady receive each outgoing packet built by
	 * ProcessMessage(InterfaceMessage).
	 */
	private EventHandlerTDelegate<DeviceMessageEventArgs> _deviceMessageReadyEvent = new EventHandlerTDelegate<DeviceMessageEventArgs>();
	/**
	 * Subscribers of InterfaceMessageReady receive each parsed reply produced by Convert.
	 */
	private EventHandlerTDelegate<InterfaceMessageEventArgs> _interfaceMessageReadyEvent = new EventHandlerTDelegate<InterfaceMessageEventArgs>();
	/**
	 * Buffer of the multi-record reply being assembled; null when none is in progress, and reset
	 * to null as soon as a completed buffer is handed back, so a later continuation record without
	 * a fresh first record is dropped.
	 */
	private byte[] _msgBytes;
	/**
	 * Wavelength count taken from byte 2 of the first stored-wavelength record; decides whether a
	 * second record is expected and how many bytes it contributes.
	 */
	private byte _numWavelengths;
	final byte ReadingPartA = 0x11;
	final byte ReadingPartB = 0x12;
	
	final byte StoredWavsA = 0x01;
	final byte StoredWavsB = 0x02;

	/**
	 * Tip count from byte 2 of the first StoredTips record; bounds which continuation records are
	 * copied and when the reply counts as complete.
	 */
	private byte _numTips;
	/**
	 * Used both as the command byte that requests stored tips and as the first byte of the reply
	 * records collated below.
	 */
	final byte StoredTips = 0x31;

	/**
	 * Name length from byte 2 of the first BluetoothName record; reset to 0 when the name is
	 * complete.
	 */
	private byte _btNameLength;
	/**
	 * Used both as the request command and as the first byte of the seven module-info records
	 * collated below.
	 */
	final byte BluetoothModuleInfo = 0x79;
	final byte BluetoothName = (byte)0x87;
	/**
	 * Next write position in _msgBytes for module-info records, advanced by each record's length.
	 */
	private int _recordOffset;
	
	private byte _nextTypeCode = 0x00;

	/**
	 * Turns Interface Msgs into Device Messages
	 * 
	 * @see IMessageProcessor#ProcessMessage(InterfaceMessage)
	 */
	@Override
	public void ProcessMessage(InterfaceMessage intMsg)
	{
		// Stays null for names not handled below or when a branch finds no usable payload; nothing
		// is sent in that case.
		DeviceMessage msg = null;
		try
		{
			// The branches below compare this name, so a type missing from the names map leaves it
			// null and the first comparison throws; the catch at the end logs it and nothing is
			// sent.
			String msgTypeName = OPMMessageTypes.getNamesMap().get(intMsg.getMessageType());

			// determine the message type code and data from the interface message,
			// build the outgoing message
			if (msgTypeName.equals("StoredValueCount"))
				msg = new DeviceMessage(HIDMessageIDs.GetStoredValueCount);
			else if (msgTypeName.equals("RequestStoredValue"))
			{
				if (intMsg.getData() != null)
				{
					// Byte 0 repeats the command and byte 1 carries the stored-value index; the
					// payload must be a Byte, otherwise the cast throws and the catch logs it.
					byte[] data = new byte[8];
					data[0] = HIDMessageIDs.GetStoredValue;
					data[1] = (Byte) intMsg.getData();
					msg = new DeviceMessage(HIDMessageIDs.GetStoredValue, data);
				}
			}
			else if (msgTypeName.equals("ClearStoredValues"))
				msg = new DeviceMessage(HIDMessageIDs.ClearStoredValues);
			else if (msgTypeName.equals("GetWaveRef"))
			{
				if (intMsg.getData() != null)
				{
					byte[] data = new byte[8];
					data[0] = PowerChekMessageIDs.GetWaveRef;
					// The wavelength, converted to a 16-bit value, occupies bytes 1 and 2.
					OPMMessageUtils.WriteInt16(
							OPMMessageUtils.ToInt16(intMsg.getData()), data, 1,
							true);
					msg = new DeviceMessage(PowerChekMessageIDs.GetWaveRef, data);
				}
			}
			else if (msgTypeName.equals("GetLowLimit"))
			{
				if (intMsg.getData() != null)
				{
					byte[] data = new byte[8];
					data[0] = PowerChekMessageIDs.GetLowLimit;
					OPMMessageUtils.WriteInt16(
							OPMMessageUtils.ToInt16(intMsg.getData()), data, 1,
							true);
					msg = new DeviceMessage(PowerChekMessageIDs.GetLowLimit, data);
				}
			}
			else if (msgTypeName.equals("SetWaveRef"))
			{
				if (intMsg.getData() != null)
				{
					byte[] data = new byte[8];
					// The payload's first byte is a literal here, while the DeviceMessage's type
					// code comes from PowerChekMessageIDs.SetWaveRef.
					data[0] = 0x45;
					WavelengthProperties wavelengthProperties = Utils.as(
							intMsg.getData(), WavelengthProperties.class);
					// A message is built only when the payload converts to WavelengthProperties;
					// any other payload sends nothing.
					if (wavelengthProperties != null)
					{
						// Wavelength goes into bytes 1 and 2 as a short and the reference value is
						// written from byte 3.
						OPMMessageUtils.WriteInt16(
								(short) wavelengthProperties.getWavelength(),
								data, 1, true);
						OPMMessageUtils.WriteDouble(
								wavelengthProperties.getReference(), data, 3);
						msg = new DeviceMessage(PowerChekMessageIDs.SetWaveRef, data);
					}
				}
			}
			else if (msgTypeName.equals("SetLowLimit"))
			{
				if (intMsg.getData() != null)
				{
					byte[] data = new byte[8];
					data[0] = 0x47;
					WavelengthProperties wavelengthProperties = Utils.as(
							intMsg.getData(), WavelengthProperties.class);
					if (wavelengthProperties != null)
					{
						// Same layout as SetWaveRef, with the limit in place of the reference
						// value.
						OPMMessageUtils.WriteInt16(
								(short) wavelengthProperties.getWavelength(),
								data, 1, true);
						OPMMessageUtils.WriteDouble(
								wavelengthProperties.getLimit(), data, 3);
						msg = new DeviceMessage(PowerChekMessageIDs.SetLowLimit, data);
					}
				}
			}
			else if (msgTypeName.equals("BluetoothStatus"))
				msg = new DeviceMessage(PowerChekMessageIDs.GetBluetoothStatus);
			else if (msgTypeName.equals("DeviceType"))
				msg = new DeviceMessage(HIDMessageIDs.GetDeviceType);
			else if (msgTypeName.equals("FirmwareVersion"))
				msg = new DeviceMessage(HIDMessageIDs.GetFirmwareVer);
			else if (msgTypeName.equals("SerialNumber"))
				msg = new DeviceMessage(PowerChekMessageIDs.GetPCBASerialNumber);
			else if (msgTypeName.equals("UnlockChallenge"))
				msg = new DeviceMessage(HIDMessageIDs.GetUnlockChallenge);
			else if (msgTypeName.equals("Unlock"))
			{
				// No null check here: the payload must be a byte array of at least 7 bytes, which
				// fill bytes 1 to 7; anything else throws and is logged.
				byte[] data = new byte[8];
				data[0] = HIDMessageIDs.Unlock;
				System.arraycopy(((byte[]) intMsg.getData()), 0, data, 1, 7);
				msg = new DeviceMessage(HIDMessageIDs.Unlock, data);
			}
			else if (msgTypeName.equals("Wavelength"))
			{
				// A null payload asks the device for its wavelength; a non-null payload sets it.
				if (intMsg.getData() == null)
					msg = new DeviceMessage(HIDMessageIDs.GetWavelength);
				else
				{
					byte[] data = new byte[8];
					data[0] = 0x20;
					OPMMessageUtils.ToInt16(intMsg.getData());
					OPMMessageUtils.WriteInt16(
							OPMMessageUtils.ToInt16(intMsg.getData()), data, 1,
							true);
					msg = new DeviceMessage(HIDMessageIDs.SetWavelength, data);
				}
			}
			else if (msgTypeName.equals("ReadingValues"))
				msg = new DeviceMessage(PowerChekMessageIDs.GetReadingValues);
			else if (msgTypeName.equals("SetAutoWaveMode"))
			{
				if (intMsg.getData() != null)
				{
					// Only two bytes are built; the padding step after the try block extends them
					// to 8.
					byte[] autoWavelength = new byte[2];
					autoWavelength[0] = 0x22;
					autoWavelength[1] = ((Boolean) intMsg.getData())
							.booleanValue() ? (byte) 0x01 : (byte) 0x00;
					msg = new DeviceMessage(HIDMessageIDs.SetAutoWaveMode, autoWavelength);
				}
			}
			else if (msgTypeName.equals("IsRefMode"))
			{
				if (intMsg.getData() != null)
				{
					byte[] data = new byte[8];
					data[0] = 0x42;
					data[1] = ((Boolean) intMsg.getData()).booleanValue() ? (byte) 0x01
							: (byte) 0x00;
					msg = new DeviceMessage(HIDMessageIDs.SetDBMode, data);
				}
			}
			else if (msgTypeName.equals("StoredWavelengths"))
				msg = new DeviceMessage(HIDMessageIDs.GetDeviceWavlengths);
			else if(msgTypeName.equals("AddTip1")){
				// Adding a tip takes three packets with sub-number 1, 2 or 3 in byte 1; this first
				// one carries the offset's float bits in bytes 2 to 5 and the name length in byte
				// 6.
				if(intMsg.getData()!=null){
					StoredTip tipInfo = Utils.as(intMsg.getData(), StoredTip.class);
					if (tipInfo != null){
						byte[] data = new byte[8];
						data[0] = 0x29;
						data[1] = 0x01;
						OPMMessageUtils.WriteUInt32(Float.floatToIntBits(tipInfo.getOffset()), data, 2, false);
						data[6] = (byte) (tipInfo.getName().length());
						msg = new DeviceMessage(PowerChekMessageIDs.AddTip, data);
						
					}
				}
			}
			else if(msgTypeName.equals("AddTip2")){
				if(intMsg.getData()!=null){
					StoredTip tipInfo = Utils.as(intMsg.getData(), StoredTip.class);
					if (tipInfo != null){
						byte[] data = new byte[8];
						data[0] = 0x29;
						data[1] = 0x02;
						// Part 2 carries name characters 0 to 5 in bytes 2 to 7. For the name
						// "Tip-Long-12" (11 characters) it copies "Tip-Lo".
						byte[] name = tipInfo.getName().getBytes("ascii");
						System.arraycopy(name, 0, data, 2, tipInfo.getName().length()>6?6:tipInfo.getName().length());
						msg = new DeviceMessage(PowerChekMessageIDs.AddTip, data);
					}
				}
			}
			else if(msgTypeName.equals("AddTip3")){
				if(intMsg.getData()!=null){
					StoredTip tipInfo = Utils.as(intMsg.getData(), StoredTip.class);
					if (tipInfo != null){
						byte[] data = new byte[8];
						data[0] = 0x29;
						data[1] = 0x03;
						// Part 3 carries characters 6 to 11; for the 11-character example it
						// copies the 5 bytes "ng-12". Names of 6 characters or fewer leave these
						// bytes zero, and characters past the twelfth are not sent in any part.
						if(tipInfo.getName().length()-6>0){
							byte[] name = tipInfo.getName().getBytes("ascii");
							System.arraycopy(name, 6, data, 2, tipInfo.getName().length()-6>6?6:tipInfo.getName().length()-6);
						}
						msg = new DeviceMessage(PowerChekMessageIDs.AddTip, data);
					}
				}
			}
			else if (msgTypeName.equals("ManufacturingDate"))
				msg = new DeviceMessage(PowerChekMessageIDs.GetManufacturingDate);
			else if (msgTypeName.equals("ProductInfo"))
				msg = new DeviceMessage(PowerChekMessageIDs.GetProductInfo);
			else if (msgTypeName.equals("DeleteTips"))
				msg = new DeviceMessage(PowerChekMessageIDs.DeleteTip);
			else if (msgTypeName.equals("StoredTips"))
				msg = new DeviceMessage(StoredTips);
			else if (msgTypeName.equals("BTModuleInfo"))
				msg = new DeviceMessage(BluetoothModuleInfo);
			else if (msgTypeName.equals("BluetoothName"))
				msg = new DeviceMessage(BluetoothName);
			else if (msgTypeName.equals("AddStoredWavelength"))
			{
				if (intMsg.getData() != null)
				{
					byte[] data = new byte[8];
					data[0] = 0x23;
					OPMMessageUtils.WriteInt16(
							OPMMessageUtils.ToInt16(intMsg.getData()), data, 1,
							true);
					msg = new DeviceMessage(HIDMessageIDs.AddWavelength, data);
				}
			}
			else if (msgTypeName.equals("DelStoredWavelength"))
			{
				if (intMsg.getData() != null)
				{
					byte[] data = new byte[8];
					data[0] = 0x24;
					OPMMessageUtils.WriteInt16(
							OPMMessageUtils.ToInt16(intMsg.getData()), data, 1,
							true);
					msg = new DeviceMessage(HIDMessageIDs.DelWavelength, data);
				}
			}
			else if (msgTypeName.equals("SetReference"))
				msg = new DeviceMessage(HIDMessageIDs.SetReference);
			else if (msgTypeName.equals("BootDevice"))
				msg = new DeviceMessage((byte) 0xAA);
			else if (msgTypeName.equals("PowerChekScreenCal"))
				msg = new DeviceMessage(PowerChekMessageIDs.PowerChekScreenCal);
			else if (msgTypeName.equals("CalibrationValues"))
				msg = new DeviceMessage(HIDMessageIDs.RequestCalValues);
			else if (msgTypeName.equals("DevicePowerLevel"))
				msg = new DeviceMessage(HIDMessageIDs.PowerLevel);
			else if (msgTypeName.equals("SetBluetoothEnabled"))
			{
				// Byte 1 is the requested enabled state, byte 2 is set to 1; the payload must be a
				// Boolean, otherwise the cast throws and is logged.
				byte[] data = new byte[8];
				data[0] = PowerChekMessageIDs.EnableBluetooth;
				data[1] = ((Boolean) intMsg.getData()).booleanValue() ? (byte) 0x01
						: (byte) 0x00;
				data[2] = 0x01;
				msg = new DeviceMessage(PowerChekMessageIDs.EnableBluetooth, data);
			}
			else if (msgTypeName.equals("Echo"))
			{
				// array() returns the whole backing array, so copying starts at index 0 regardless
				// of the buffer's position; a buffer without an accessible array throws and is
				// logged.
				byte[] echo = ((ByteBuffer) intMsg.getData()).array();
				byte[] data = new byte[8];
				data[0] = PowerChekMessageIDs.Echo;

				if (echo != null)
				{
					// At most 7 echo bytes fit after the command byte; longer input is cut at 7.
					System.arraycopy(echo, 0, data, 1,
							(echo.length > 7 ? 7 : echo.length));
				}
				msg = new DeviceMessage(PowerChekMessageIDs.Echo, data);
			}
			else if (msgTypeName.equals("SetAutoPowerOffDisabled"))
			{
				byte[] data = new byte[8];
				data[0] = PowerChekMessageIDs.DisableAutoPowerOff;
				data[1] = ((Boolean) intMsg.getData()).booleanValue() ? (byte) 0x01
						: (byte) 0x00;
				msg = new DeviceMessage(PowerChekMessageIDs.DisableAutoPowerOff, data);
			}
			else if (msgTypeName.equals("SetPowerUnits"))
			{
				byte[] data = new byte[8];
				data[0] = PowerChekMessageIDs.SetPowerUnits;
				// byteValue keeps only the low 8 bits, so an Integer of 258 is sent as 2.
				data[1] = ((Integer) intMsg.getData()).byteValue();
				msg = new DeviceMessage(PowerChekMessageIDs.SetPowerUnits, data);
			}
			else if (msgTypeName.equals("FrozenReadings"))
			{
				msg = new DeviceMessage(PowerChekMessageIDs.GetReadingsFrozenState);
			}
			else if (msgTypeName.equals("SelectedTip"))
			{
				if (intMsg.getData() == null)
				{
					msg = new DeviceMessage(PowerChekMessageIDs.GetSelectedTip);
				}
				else
				{
					// A null payload queries the selected tip; otherwise the Integer's low byte
					// selects one, again padded to 8 bytes below.
					byte[] data = new byte[] { 0x27, ((Integer) intMsg.getData())
							.byteValue() };
					msg = new DeviceMessage(PowerChekMessageIDs.SetSelectedTip, data);
				}
			}
		}
		catch (Exception ex)
		{
			_logger.Error(ex.getMessage(), ex);
		}

		// send out the device message
		if (msg != null){
			//send along exactly 8 bytes
			int length = msg.getData().length;
			// Shorter payloads are copied into a zero-filled 8-byte array, so {0x27, 3} goes out
			// as {0x27, 3, 0, 0, 0, 0, 0, 0}; payloads of 8 bytes or more pass unchanged.
			if(length < 8)
			{
				byte[] temp = new byte[8];
				System.arraycopy(msg.getData(),0,temp,0,length);
				msg = new DeviceMessage(msg.getTypeCode(), temp);
			}
			
			_deviceMessageReadyEvent.Invoke(this, new DeviceMessageEventArgs(
					msg));
		}
	}

	/**
	 * @see IMessageProcessor#ProcessMessage(DeviceMessage)
	 */
	@Override
	public void ProcessMessage(DeviceMessage deviceMsg)
	{
		// combine the bytes into a complete message
		byte[] msgData = CollateMessageBytes(deviceMsg.getData());

		// Null means the record was buffered as part of an unfinished multi-record reply; only a
		// complete message is converted.
		if (msgData != null)
		{
			// un-munge, convert to an interface message
			InterfaceMessage intMsg = Convert(new DeviceMessage(msgData[0],
					msgData));

			// send out the interface message
			if (intMsg != null)
				if (msgData[0] == PowerChekMessageIDs.EnableBluetooth || msgData[0] == PowerChekMessageIDs.DisableAutoPowerOff)
					_interfaceMessageReadyEvent
							.Invoke(this, new InterfaceMessageEventArgs(intMsg));
				else
					_interfaceMessageReadyEvent.Invoke(this,
							new InterfaceMessageEventArgs(intMsg));
		}
	}

	/**
	 * Collates bytes received from the wire into a complete OPM device message
	 * 
	 * @param data
	 *            a piece of a device message
	 * @return a byte array containing a complete device message
	 */
	private byte[] CollateMessageBytes(byte[] data)
	{
		// Stays null while a multi-record reply is incomplete or a record is dropped; the caller
		// treats null as nothing to convert.
		byte[] msgData = null;

		// The switch is outside any try block, so an empty record throws out of ProcessMessage
		// instead of being logged.
		switch (data[0])
		{
			case BluetoothModuleInfo:
				switch (data[1])
				{
					case 0x01:
						// The buffer is sized as seven records of the first record's length, e.g.
						// 112 bytes for 16-byte records; record 1 starts it and record 7 completes
						// it.
						_msgBytes = new byte[data.length * 7]; // allocate the entire message size
						System.arraycopy(data, 0, _msgBytes, 0, data.length);
						_recordOffset = data.length;
						break;
					case 0x02:
						;
					case 0x03:
						;
					case 0x04:
						;
					case 0x05:
						;
					case 0x06:
						;
					case 0x07:
						// Records 2 to 7 share this body and are appended in arrival order; their
						// sequence numbers are not checked against the offset, and a continuation
						// with no record 1 before it is dropped.
						if (_msgBytes != null)
						{
							System.arraycopy(data, 0, _msgBytes, _recordOffset,
									data.length);
							_recordOffset += data.length;

							if (data[1] == 7)
							{
								msgData = _msgBytes;
								_msgBytes = null;
								_recordOffset = 0;
							}
						}
						break;
				}
				break;

			case BluetoothName: // Bluetooth device name
				switch (data[1])
				{
					case 0x01:
						_btNameLength = data[2];
						// The buffer holds the 3-byte header plus the name. A record holds at most
						// 13 name bytes after its header, so for lengths up to 13, e.g. 10 giving
						// a 13-byte buffer, record 1 completes the name at once.
						_msgBytes = new byte[_btNameLength + 3];
						System.arraycopy(
								data,
								0,
								_msgBytes,
								0,
								_btNameLength > 13 ? 16 : (_btNameLength + 3));
						// With a longer name, e.g. 20 characters, record 1 fills a 23-byte buffer
						// up to index 16 and the buffer stays pending for record 2.
						if (data[2] < 14)
						{
							msgData = _msgBytes;
							_msgBytes = null;
							_recordOffset = 0;
							_btNameLength = 0;
						}
						break;
					case 0x02: // only two records max
						if (_msgBytes != null)
						{
							// Record 2 continues the name at offset 16, right after record 1's 13
							// name bytes. The amount copied depends on the record length, limited
							// to the space left in the buffer.
							System.arraycopy(data, 2, _msgBytes, 16,
									Math.min(data.length - 9, _msgBytes.length - 16));
							// For that 20-character name and a 16-byte record 2, both limits give
							// 7, which fills indices 16 to 22 and completes the buffer.
							msgData = _msgBytes;
							_msgBytes = null;
							_recordOffset = 0;
							_btNameLength = 0;
						}

						break;
				}
				break;

			case StoredTips:
				switch (data[1])
				{
					case 0x01:
						_numTips = data[2];
						// Each tip takes a 14-byte slot after a 3-byte header holding command,
						// sequence and count; record 1 contributes only the header.
						_msgBytes = new byte[_numTips * 14 + 3];
						System.arraycopy(data, 0, _msgBytes, 0, 3);
						break;
					case 0x02:
						;
					case 0x03:
						;
					case 0x04:
						;
					case 0x05:
						;
					case 0x06:
						;
					case 0x07:
						;
					case 0x08:
						;
					case 0x09:
						;
					case 0x0a:
						;
					case 0x0b:
						if (_msgBytes != null)
						{
							if (data[1] <= _numTips + 1)
							{
								// Record n carries tip n-1 from its byte 2 into slot n-2, e.g.
								// record 3 goes to offset 17. Records past the announced count are
								// not copied.
								int recordOffset = (((data[1] - 2) * 14)) + 3;
								System.arraycopy(data, 2, _msgBytes,
										recordOffset, 14);
							}
						}
						break;
				}
				// Checked after every record, including record 1. With 2 tips the buffer completes
				// on record 3, and with 0 tips record 1 alone completes a 3-byte message.
				if (_msgBytes != null && data[1] > _numTips)
				{
					msgData = _msgBytes;
					_msgBytes = null;
					_recordOffset = 0;
					_numTips = 0;
				}
				break;

			case HIDMessageIDs.GetDeviceWavlengths_Resp: // StoredWavelengths
				switch (data[1])
				{
					case 0x01:
						_numWavelengths = data[2];
						// Wavelengths are 2 bytes each after a 3-byte header; record 1 carries up
						// to six of them, i.e. up to 15 bytes.
						_msgBytes = new byte[_numWavelengths * 2 + 3];
						_recordOffset = 0;
						int numWavelengths = _numWavelengths > 6 ? 6
								: _numWavelengths;
						System.arraycopy(data, 0, _msgBytes, 0,
								(3 + (numWavelengths * 2)));
						// Up to six wavelengths complete in one record; seven or more wait for
						// record 2.
						if (_numWavelengths < 7)
						{
							msgData = _msgBytes;
							_msgBytes = null;
							_recordOffset = 0;
							_numWavelengths = 0;
						}
						break;
					case 0x02:
						if (_msgBytes != null && _numWavelengths > 6)
						{
							// The remaining wavelengths go from record 2's byte 2 to offset 15.
							// With 9 wavelengths the buffer is 21 bytes and record 2 contributes 6
							// of them.
							int itemsToCopy = _numWavelengths - 6;
							if (itemsToCopy > 0) System.arraycopy(data, 2, _msgBytes, 15, itemsToCopy * 2);
							msgData = _msgBytes;
							_msgBytes = null;
							_recordOffset = 0;
							_numWavelengths = 0;
						}
						break;
					}
				break;
				
			//no need to collate these
			default:
				// Single-record replies pass through untouched and are converted at once.
				msgData = data;	
		}

		return msgData;
	}

	/**
	 * Convert a Device Message into an Interface Message
	 * 
	 * @param msg
	 *            The Device Message to process
	 * @return The resulting Interface Message
	 */
	private InterfaceMessage Convert(DeviceMessage msg)
	{
		// Null is returned for unhandled first bytes and for failed length checks; an exception is
		// logged, and whatever intMsg held at that moment is returned.
		InterfaceMessage intMsg = null, msgResult;

		try
		{
			switch (msg.getData()[0])
			{
			case PowerChekMessageIDs.GetReadingsFrozenState:
			case PowerChekMessageIDs.FreezeReadingEvent:
				// Parsed readings are attached only when bit 0x08 of byte 14 is set, with
				// ReadingsFrozen recorded in their aux info; otherwise the message carries no
				// payload.
				if ((msg.getData()[14] & 0x08) != 0)
				{
					intMsg = new InterfaceMessage(
							OPMMessageTypes.FrozenReadings,
							new ParsedReadingValues(msg, true));
				}
				else
				{
					intMsg = new InterfaceMessage(
							OPMMessageTypes.FrozenReadings, null);
				}
				break;
			case PowerChekMessageIDs.StoredValueEvent: // Value Stored / Deleted
				// Byte 15 selects stored (1) or deleted (2); any other value yields no message.
				if (msg.getData()[15] == 1)
					intMsg = new InterfaceMessage(OPMMessageTypes.ValueStored,
							new ParsedStoredValue(msg));
				else if (msg.getData()[15] == 2)
					intMsg = new InterfaceMessage(OPMMessageTypes.ValueDeleted);
				break;
			case HIDMessageIDs.GetStoredValueCount_Resp: // Number of stored values
				intMsg = new InterfaceMessage(
						OPMMessageTypes.StoredValueCount,
						new Integer(OPMMessageUtils.ReadInt16(msg.getData(), 2,
								true)));
				break;
			case HIDMessageIDs.ClearStoredValues_Resp:
				intMsg = new InterfaceMessage(
						OPMMessageTypes.ClearStoredValues, new Boolean(true));
				break;
			case HIDMessageIDs.GetStoredValue_Resp: // Requested Stored Value
				intMsg = new InterfaceMessage(
						OPMMessageTypes.RequestStoredValue,
						new ParsedStoredValue(msg));
				break;
			case HIDMessageIDs.GetDeviceType_Resp:
				if (msg.getData().length > 1)
				{
					// The device type comes from byte 2 read as unsigned; a code that fromInt does
					// not map yields no message.
					DeviceType dt = DeviceType
							.fromInt(OPMMessageUtils.ConvertToUnsigned(msg
									.getData()[2]));

					if (dt != null)
						intMsg = new InterfaceMessage(OPMMessageTypes.DeviceType, dt);
				}
				break;
			case HIDMessageIDs.GetUnlockChallenge_Resp:
				if (msg.getData().length > 4)
				{
					byte[] data = new byte[4];
					System.arraycopy(msg.getData(), 2, data, 0, 4);
					intMsg = new InterfaceMessage(
							OPMMessageTypes.UnlockChallenge, data);
				}
				break;
			case BluetoothName:
				Log.i("PowerChekTrace", "PowerChekMessageProcessor: Convert: BluetoothName:");
				if (msg.getData().length >= 4)
				{
					// The length in byte 2 and the name from byte 3 match the header-plus-name
					// layout built by the BluetoothName collation.
					int bluetoothNameLength = msg.getData()[2];
					byte[] buffer = new byte[bluetoothNameLength];
					System.arraycopy(msg.getData(), 3, buffer, 0, bluetoothNameLength);
					String bluetoothName = new String(buffer, "ascii");
					Log.i("PowerChekTrace", "bluetoothName = " + bluetoothName);
					intMsg = new InterfaceMessage(
							OPMMessageTypes.BluetoothName, bluetoothName);
				}
				break;
			case HIDMessageIDs.ResistorCalValuesPart1: // Calibration values
				CalibrationValues values = new CalibrationValues();
				// Bytes after the first are read in groups of six, each giving two values as whole
				// part plus hundredths plus ten-thousandths: bytes 3, 25, 40 give 3 + 0.25 + 0.004
				// = 3.254. Java bytes are signed, so byte values above 127 count negatively.
				for(int i=1; i<msg.getData().length;i+=6){
					double val1 = msg.getData()[i] + msg.getData()[i+1]/100.0 + msg.getData()[i+2]/10000.0;
					double val2 = msg.getData()[i+3] + msg.getData()[i+4]/100.0 + msg.getData()[i+5]/10000.0;
					// The first eight values fill the resistor list, two per group, and every
					// later pair goes to the wavelength list.
					if(values.getResistorValues().size() < 8){
						values.getResistorValues().add(val1);
						values.getResistorValues().add(val2);
					}
					else{
						values.getWavelengthValues().add(val1);
						values.getWavelengthValues().add(val2);
					}
				}
				intMsg = new InterfaceMessage(
						OPMMessageTypes.CalibrationValues,values);
				break;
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
				// Each calibration-step acknowledgement is passed on with its raw bytes attached
				// for the caller to interpret.
				ResistorCalibrationInfo response = new ResistorCalibrationInfo(0,0.0);
				response.setHIDResponse(msg.getData());
				intMsg = new InterfaceMessage(OPMMessageTypes.SendCalCommand,response);
				break;										
			case HIDMessageIDs.StoreFirstWavValue:
			case HIDMessageIDs.StoreSecondWavValue:
			case HIDMessageIDs.StoreThirdWavValue:
				WavelengthCalibrationInfo waveresponse = new WavelengthCalibrationInfo(0,0.0);
				waveresponse.setHIDResponse(msg.getData());
				intMsg = new InterfaceMessage(OPMMessageTypes.SendCalCommand,waveresponse);
				break;				
			case PowerChekMessageIDs.GetReadingValues:
				// ParsedReadingValues reads up to byte 14, so at least 16 bytes are required.
				if (msg.getData().length > 15)
					intMsg = new InterfaceMessage(
							OPMMessageTypes.ReadingValues,
							new ParsedReadingValues(msg));
				break;
			case HIDMessageIDs.GetFirmwareVer: // Firmware version
				if (msg.getData().length > 6)
				{
					int repositoryRev = OPMMessageUtils.ReadInt16(
							msg.getData(), 5, true);
					String sValue = msg.getData()[2] + "." + msg.getData()[3] + "." + msg.getData()[4] + "." + repositoryRev;
					Version firmVersion = new Version(sValue);
					intMsg = new InterfaceMessage(
							OPMMessageTypes.FirmwareVersion, firmVersion);
				}
				break;
			case HIDMessageIDs.GetWavelength_Resp:
			case HIDMessageIDs.SetWavelength:
				if (msg.getData().length > 2)
					intMsg = new InterfaceMessage(
							OPMMessageTypes.Wavelength,
							new Integer(OPMMessageUtils.ReadInt16(
									msg.getData(), 2, true)));
				break;
			case HIDMessageIDs.SetAutoWaveMode_Resp: // Auto-wavelength mode
				if (msg.getData().length > 1)
				{
					intMsg = new InterfaceMessage(
							OPMMessageTypes.SetAutoWaveMode,
							OPMMessageUtils.ReadBool(msg.getData()[2]));
				}
				break;
			case HIDMessageIDs.AddWavelength_Resp: // Add stored wavelength
				intMsg = new InterfaceMessage(
						OPMMessageTypes.AddStoredWavelength,
						OPMMessageUtils.ReadBool(msg.getData()[2]));
				break;
			case HIDMessageIDs.DelWavelength_Resp: // Delete stored wavelength
				intMsg = new InterfaceMessage(
						OPMMessageTypes.DelStoredWavelength,
						OPMMessageUtils.ReadBool(msg.getData()[2]));
				break;
			case HIDMessageIDs.GetDeviceWavlengths_Resp: // Stored wavelengths
				Map<Integer, StoredWavelength> map = new HashMap<Integer, StoredWavelength>();
				byte[] data = msg.getData();
				int WavelengthCount = (int) data[2];
				// Wavelengths are read in 2-byte steps from byte 3, matching the collated layout;
				// keying the map by wavelength merges duplicates into one entry.
				for (int i = 3; i < ((WavelengthCount * 2) + 3); i = i + 2)
				{
					int wavelength = OPMMessageUtils.ReadInt16(data, i, true);
					map.put(new Integer(wavelength), new StoredWavelength(wavelength));
				}

				intMsg = new InterfaceMessage(
						OPMMessageTypes.StoredWavelengths, map);
				break;
			case (byte) 40:// Currently selected tip
				// Byte 2 is passed as a signed value, so a byte above 127 appears negative.
				intMsg = new InterfaceMessage(OPMMessageTypes.SelectedTip, Integer.valueOf(msg.getData()[2]));
				break;
			case (byte) 39:// Select tip result
				msgResult = new InterfaceMessage(OPMMessageTypes.SelectedTip, msg.getData()[2] != 0);
				intMsg = msgResult;
				break;
			case (byte) 41: // Add tip
				MessageType mtype = null;
				// Byte 1 tells which of the three AddTip packets is acknowledged and byte 2 equal
				// to 1 means success; other sub-numbers yield no message.
				switch(msg.getData()[1]){
					case 0x01:
						mtype=OPMMessageTypes.AddTip1;
						break;
					case 0x02:
						mtype=OPMMessageTypes.AddTip2;
						break;
					case 0x03:
						mtype=OPMMessageTypes.AddTip3;
						break;
				}
				if(mtype != null)
				{
					msgResult = new InterfaceMessage(mtype, msg.getData()[2] == 1);
					intMsg = msgResult;
				}
				break;
			case PowerChekMessageIDs.DeleteTip_Resp: // Delete tips
				msgResult = new InterfaceMessage(OPMMessageTypes.DeleteTips, msg.getData()[2] == 1);
				intMsg = msgResult;
				break;
			case PowerChekMessageIDs.GetDeviceTips_Resp:	
				java.util.ArrayList<StoredTip> tips = new java.util.ArrayList<StoredTip>();
				byte[] bytes = msg.getData();
				int recordOffset = 3;
				// The buffer is reused, but each pass overwrites all 12 bytes, so no characters
				// carry over between tips.
				byte[] tipNameBuffer = new byte[12];
				int tipCount = (int)bytes[2];
				for (int i = 0; i < tipCount; i++)
				{
					System.arraycopy(bytes, recordOffset, tipNameBuffer, 0, 12);
					recordOffset += 12;
					String tipName = new String(tipNameBuffer, "ascii").trim();
					// Each 14-byte slot is 12 ASCII name bytes, trimmed, followed by the offset
					// stored as 16-bit half-precision bits.
					float offset = Half.shortBitsToHalf(OPMMessageUtils.ReadInt16(bytes, recordOffset, true));
					recordOffset += 2;
					tips.add( new StoredTip(tipName, offset) );
				}
				intMsg = new InterfaceMessage(
						OPMMessageTypes.StoredTips, tips);
				break;
			case HIDMessageIDs.Unlock_Resp:
				if (msg.getData().length > 1)
				{
					intMsg = new InterfaceMessage(OPMMessageTypes.Unlock,
							msg.getData()[2] != 0);
				}
				break;
			case HIDMessageIDs.SetDBMode: // Is ref mode
				// Any reply with this first byte reports true; its payload is not read.
				intMsg = new InterfaceMessage(
				OPMMessageTypes.IsRefMode, true);
				break;
			case HIDMessageIDs.SetReference: // Set ref mode
				intMsg = new InterfaceMessage(OPMMessageTypes.SetReference);
				break;
			case PowerChekMessageIDs.SetWaveRef: // Set wavelength reference
				intMsg = new InterfaceMessage(
						OPMMessageTypes.SetWaveRef,
						(OPMMessageUtils.ReadBool(msg.getData()[2])));
				break;
			case PowerChekMessageIDs.GetWaveRef: // Get wavelength reference
				// A false status in byte 2 leaves a Boolean payload; a true status replaces it
				// with the reference value, so callers get either Boolean or Double.
				intMsg = new InterfaceMessage(OPMMessageTypes.GetWaveRef, 
						OPMMessageUtils.ReadBool(msg.getData()[2]));
				if(OPMMessageUtils.ReadBool(msg.getData()[2])){
					// The float is converted through its shortest decimal string, so 0.1f becomes
					// 0.1 rather than 0.10000000149011612.
					double tempDouble	= Double.parseDouble(Float.toString(Float.intBitsToFloat(OPMMessageUtils.ReadInt32(msg.getData(), 3, true))));
					intMsg = new InterfaceMessage(OPMMessageTypes.GetWaveRef, tempDouble);
				}
				
				break;
			case PowerChekMessageIDs.GetLowLimit:
				// The limit's float bits are read from byte 4; a false status in byte 2 yields no
				// message.
				if(OPMMessageUtils.ReadBool(msg.getData()[2])){
					double tempDouble	= Double.parseDouble(Float.toString(Float.intBitsToFloat(OPMMessageUtils.ReadInt32(msg.getData(), 4, true))));
					intMsg = new InterfaceMessage(OPMMessageTypes.GetLowLimit, tempDouble);
				}
				break;
			case PowerChekMessageIDs.SetLowLimit:
				intMsg = new InterfaceMessage(OPMMessageTypes.SetLowLimit,
						(OPMMessageUtils.ReadBool(msg.getData()[2])));
				break;
			case PowerChekMessageIDs.GetManufacturingDate:
				Calendar date = Calendar.getInstance();
				byte month = msg.getData()[2];
				byte day = msg.getData()[3];
				int year = OPMMessageUtils.ReadInt16(msg.getData(), 4, true);
				// Only year, month and day are set; the time fields keep the moment of parsing.
				// The device counts months from 1, the Calendar from 0.
				date.set(year, month - 1, day);
				intMsg = new InterfaceMessage(
						OPMMessageTypes.ManufacturingDate, date);
				break;
			case PowerChekMessageIDs.GetProductInfo:
				// Two 16-bit values, from bytes 2 and 4, form the product info.
				PowerChekProductInfo prodInfo = new PowerChekProductInfo(
						OPMMessageUtils.ReadInt16(msg.getData(), 2, true),
						OPMMessageUtils.ReadInt16(msg.getData(), 4, true));
				intMsg = new InterfaceMessage(OPMMessageTypes.ProductInfo,
						prodInfo);
				break;
			case PowerChekMessageIDs.SetPowerUnits:
				intMsg = new InterfaceMessage(OPMMessageTypes.SetPowerUnits,
						(OPMMessageUtils.ReadBool(msg.getData()[2])));
				break;
			case PowerChekMessageIDs.GetPCBASerialNumber_Resp: // Get serial number
				if (msg.getData().length > 6)
				{
					// Four bytes from byte 2 make up the serial number.
					byte[] guid = new byte[4];
					System.arraycopy(msg.getData(), 2, guid, 0, 4);
					intMsg = new InterfaceMessage(OPMMessageTypes.SerialNumber,
							guid);
				}
				break;
			case PowerChekMessageIDs.PowerChekScreenCal:
				// Byte 1 separates the calibration acknowledgement (1) from its completion (2);
				// byte 2 equal to 1 means success.
				switch (msg.getData()[1])
				{
					case 0x01:
						msgResult = new InterfaceMessage(
								OPMMessageTypes.PowerChekScreenCal,
								msg.getData()[2] == 1);
						intMsg = msgResult;
						break;
					case 0x02:
						msgResult = new InterfaceMessage(
								OPMMessageTypes.PowerChekScreenCalComplete,
								msg.getData()[2] == 1);
						intMsg = msgResult;
						break;
				}
				break;

			case PowerChekMessageIDs.GetBluetoothStatus_Resp:
				if (msg.getData().length > 3)
				{
					BluetoothStatus bt = BluetoothStatus.fromInteger(msg
							.getData()[2]);
					intMsg = new InterfaceMessage(
							OPMMessageTypes.BluetoothStatus, bt);
				}
				break;
			case PowerChekMessageIDs.EnableBluetooth: // Set bluetooth enabled
				intMsg = new InterfaceMessage(
						OPMMessageTypes.SetBluetoothEnabled, OPMMessageUtils
								.ReadBool(msg.getData()[2]));
				break;
			case PowerChekMessageIDs.Echo:
				byte[] echo = new byte[7];
				// The reply's seven echo bytes are read from byte 2 onward.
				System.arraycopy(msg.getData(), 2, echo, 0, 7);
				intMsg = new InterfaceMessage(OPMMessageTypes.Echo, echo);
				break;
			case PowerChekMessageIDs.DisableAutoPowerOff: // Auto power off enabled/disabled
				boolean disabled = false;
				int disabledInt = OPMMessageUtils.ConvertToUnsigned(msg
						.getData()[2]);
				// Any value other than four reports auto power-off as enabled.
				if (disabledInt == 4)
					disabled = true; // comes back with the number four if disabled

				intMsg = new InterfaceMessage(
						OPMMessageTypes.SetAutoPowerOffDisabled,
						disabled);
				break;
			case HIDMessageIDs.PowerLevel: // Device power level
				intMsg = new InterfaceMessage(
						OPMMessageTypes.DevicePowerLevel,
						OPMMessageUtils.ReadInt32(msg.getData(), 1));
				break;
			case PowerChekMessageIDs.GetBTModuleInfo_Resp:
				PowerChekBTModuleInfo moduleInfo = new PowerChekBTModuleInfo();

				byte[] buffer = new byte[60];
				int controllerIDLen = 0;
				int curByte = 0;
				// number of controller ID bytes collected so far, across records
				int index = 0;
				ByteBuffer controllerIdBytes = ByteBuffer.wrap(buffer);
				int addrStart = 0;

				// The collated buffer is walked in 16-byte slices, byte 1 of each being its record
				// number; a trailing partial slice is skipped.
				for (int i = 0; i < (msg.getData().length / 16); i++)
				{
					int startCurrentByte = i * 16;

					switch (msg.getData()[startCurrentByte + 1])
					{
						case 1:
							addrStart = msg.getData()[startCurrentByte + 2];
							// The address length is capped at 12 characters before decoding.
							if (addrStart > 12)
								addrStart = 12;
							curByte = startCurrentByte + 3;
							moduleInfo.setDeviceAddress(new String(msg
									.getData(), curByte, addrStart, "ascii"));
							break;
						case 2:
							controllerIDLen = msg.getData()[startCurrentByte + 2];
							curByte = 3;
							// Record 2 contributes up to 13 controller ID bytes, records 3 to 5 up
							// to 14 each and record 6 up to 5, which matches the 60-byte buffer.
							// index stops collection at the announced length.
							while (curByte < 16 && index < controllerIDLen)
							{
								controllerIdBytes.put(msg.getData()[startCurrentByte
										+ curByte]);
								curByte++;
								index++;
							}
							break;
						case 3:
							;
						case 4:
							;
						case 5:
							curByte = 2;
							while (curByte < 16 && index < controllerIDLen)
							{
								controllerIdBytes.put(msg.getData()[startCurrentByte
										+ curByte]);
								curByte++;
								index++;
							}
							break;
						case 6:
							curByte = 2;
							while (curByte < 7 && index < controllerIDLen)
							{
								controllerIdBytes.put(msg.getData()[startCurrentByte
										+ curByte]);
								curByte++;
								index++;
							}
							// The controller ID is decoded here, so it depends on records 2 to 5
							// having been walked first; it and the firmware build use the platform
							// default charset.
							moduleInfo.setControllerID(new String(controllerIdBytes.array(), 0, controllerIDLen));
							moduleInfo.setFirmwareVersion(String.format(
									Locale.US, "%d.%d", msg.getData()[startCurrentByte + 7], msg.getData()[startCurrentByte + 8]));
							break;
						case 7:
							int fwBuildLen = msg.getData()[startCurrentByte + 2];
							moduleInfo.setFirmwareBuild(new String(msg
									.getData(), startCurrentByte + 3,
									fwBuildLen));
							break;
					}
				}

				intMsg = new InterfaceMessage(
						OPMMessageTypes.BTModuleInfo, moduleInfo);
				break;
			}
		}
		catch (Exception ex)
		{
			_logger.Error(ex.getMessage(), ex);
		}

		return intMsg;
	}
	
	/**
	 * The attached event, called whenever Device Messages are ready
	 */
	@Override
	public IEventHandlerTEvent<DeviceMessageEventArgs> DeviceMessageReady()
	{
		// Callers subscribe here to receive packets ready for the device.
		return _deviceMessageReadyEvent;
	}

	/**
	 * The attached event, called whenever Interface Messages are ready
	 */
	@Override
	public IEventHandlerTEvent<InterfaceMessageEventArgs> InterfaceMessageReady()
	{
		// Callers subscribe here to receive parsed replies.
		return _interfaceMessageReadyEvent;
	}
	
	/**
	 * A class to represent reading values
	 */
	private class ParsedReadingValues implements IReadingValues
	{
		public double _reading;
		public double _reference;
		public double _resistorValue;
		public double _temperature;
		public int _frequency;
		public int _wavelength;
		public boolean _isRefMode;
		public boolean _isAutoWavelength;
		public boolean _isWattsMode;
		public boolean _isThresholdExceeded;
		public ReadingValueType _readingType;
		public IPropertyBag _auxInfo;

		/**
		 * Initializes a new instance of the ParsedReadingValues class.
		 * 
		 * @param msg The message.
		 */
		@SuppressWarnings("deprecation")
		public ParsedReadingValues(DeviceMessage msg)                          
        {
			// Layout read: reading float bits at bytes 2 to 5, reference at 6 to 9, wavelength at
			// 10 and 11, frequency at 12 and 13, mode flags in byte 14. Widening the float to
			// double keeps its binary value exactly, so 0.1f reads as 0.10000000149011612.
			int temp = OPMMessageUtils.ReadInt32(msg.getData(), 2, true);
			this._reading = new Float(Float.intBitsToFloat(temp)).doubleValue();
			this._reference = new Float(Float.intBitsToFloat(OPMMessageUtils.ReadInt32(msg.getData(), 6, true))).doubleValue();
			this._frequency = OPMMessageUtils.ReadInt16(msg.getData(), 12, true);
			this._wavelength = OPMMessageUtils.ReadInt16(msg.getData(), 10, true);
			// Bits 0x01, 0x02 and 0x04 of byte 14 give reference, auto-wavelength and watts mode;
			// threshold, resistor and temperature are not set here and keep their defaults.
			this._isRefMode = (msg.getData()[14] & 0x01) != 0;
			this._isAutoWavelength = (msg.getData()[14] & 0x02) != 0;
			this._isWattsMode = (msg.getData()[14] & 0x04) != 0;
			this._readingType = ReadingValueType.Unknown;
			// The reference value is also placed in the aux info under "Reference" for callers
			// that read the property bag.
			this._auxInfo = new PropertyBag();
			this._auxInfo.Set("Reference", this._reference);
        }

		/**
		 * Initializes a new instance of the ParsedReadingValues class.
		 * 
		 * @param msg The message.
		 * @param readingsFrozen if set to <c>true</c> [readings frozen].
		 */
        public ParsedReadingValues(DeviceMessage msg, boolean readingsFrozen)
        {
            this(msg);
            // Adds the frozen flag to the aux info created by the single-argument constructor.
            this._auxInfo.Set("ReadingsFrozen", readingsFrozen);
        }
		
        /**
         * Frequency of input signal
         * 
         * @param value frequency
         */
        private void setFrequency(int value){ this._frequency = value; }
        @Override
        public int getFrequency() { return this._frequency; }
        
        /**
         * Is device in reference mode
         * 
         * @param value true if in reference mode
         */
        private void setIsRefMode(boolean value){ this._isRefMode = value; }
        @Override
        public boolean getIsRefMode() { return this._isRefMode; }
        
        /**
         * Is device in auto-wavelength mode
         * 
         * @param value true / false
         */
        private void setIsAutoWavelength(boolean value){ this._isAutoWavelength = value; }
        @Override
        public boolean getIsAutoWavelength() { return this._isAutoWavelength; }
        
        /**
         * Is device in watts mode
         * 
         * @param value true if W
         */
        private void setIsWattsMode(boolean value){ this._isWattsMode = value; }
        @Override
        public boolean getIsWattsMode() { return this._isWattsMode; }
        
        /**
         * Is the reading threshold exceeded
         * 
         * @param value
         */
        private void setIsThresholdExceeded(boolean value){ this._isThresholdExceeded = value; }
        @Override
        public boolean getIsThresholdExceeded() { return this._isThresholdExceeded; }
		
		private void setReading(double value){ this._reading = value; }
        @Override
        public double getReading() { return this._reading; }
		
        private void setReference(double value){ this._reference = value;}
        public double getReference() { return this._reference; }
        
		/**
		 * Type of reading value
		 * 
		 * @param value the type of reading
		 */
		private void setReadingType(ReadingValueType value){ this._readingType = value; }
		@Override
		public ReadingValueType getReadingType(){ return this._readingType;}
		
		private void setResistorValue(double value){ this._resistorValue = value; }
		@Override
		public double getResistorValue(){ return this._resistorValue;}
		
		private void setTemperatureValue(double value){ this._temperature = value; }
		@Override
		public double getTemperatureValue(){ return this._temperature;}
		
		/**
		 * Wavelength
		 * 
		 * @param value the wavelength
		 */
		private void setWavelength(int value){ this._wavelength = value; }
		@Override
		public int getWavelength(){ return this._wavelength;}
		
		private void setAuxInfo(IPropertyBag value){ this._auxInfo = value; }
		@Override
		public IPropertyBag getAuxInfo(){ return this._auxInfo;}
		
	}

	/**
	 * A class to represent stored values
	 */
	private class ParsedStoredValue extends ParsedReadingValues implements IReadingValues
	{

		/**
		 * Initializes a new instance of the ParsedStoredValue class.
		 * 
		 * @param msg
		 *            The message.
		 */
		public ParsedStoredValue(DeviceMessage msg)
		{
			// In reference mode the stored reading becomes relative to the reference: a reading of
			// -12.5 with reference -3.0 gives -9.5. The aux info keeps the unchanged reference.
			super(msg);
			if (this.getIsRefMode())
				_reading -= _reference;
		}
	}
}
