/*
 * Holds one public static MessageType per power-meter message, grouped by feature, each made by
 * MessageType.Define with the class or classes of its payload, or with none. When the class loads,
 * a static block walks its public fields by reflection and stores each MessageType's field name
 * both in a map and on the constant as debug info. A constant that is renamed or made non-public
 * therefore changes or loses its entry.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.MessageType;
import com.daldevex.fit.devices.bluetooth.BluetoothStatus;
import com.daldevex.fit.dotnet.Version;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the message types used with power meters (HID, Minnow, ORCA and PowerChek). Each
 * constant is a distinct instance, matched by identity. The converters and processors look a
 * constant's field name up in getNamesMap() and compare it with fixed strings, so the field names
 * are part of the protocol.
 */
public class OPMMessageTypes
{
	// Readings
	public final static MessageType ReadingValues				= MessageType.Define(IReadingValues.class);
	/**
	 * Same payload type as ReadingValues; code telling frozen readings from live ones must compare
	 * the constant itself, since the type alone cannot.
	 */
	public final static MessageType FrozenReadings				= MessageType.Define(IReadingValues.class);

	// Wavelength and modes
	public final static MessageType Wavelength					= MessageType.Define(Integer.class);
	public final static MessageType SetAutoWaveMode				= MessageType.Define(Boolean.class);
	public final static MessageType AutoWavelengthMode			= MessageType.Define(Boolean.class);
	public final static MessageType IsAutoWavelength			= MessageType.Define(Boolean.class);
	public final static MessageType Threshold					= MessageType.Define(Double.class);
	public final static MessageType SetPermMode					= MessageType.Define(Boolean.class);
	public final static MessageType IsRefMode					= MessageType.Define(Boolean.class);
	/**
	 * Defined with no payload class, as are the other no-argument constants below.
	 */
	public final static MessageType SetReference				= MessageType.Define();
	public final static MessageType SetPowerUnits				= MessageType.Define(Integer.class);

	// Stored wavelengths (element types are erased, as in SmartFiberMessageTypes)
	public final static MessageType StoredWavelengths			= MessageType.Define(new HashMap<Integer,StoredWavelength>().getClass());
	public final static MessageType AddStoredWavelength			= MessageType.Define(Boolean.class);
	public final static MessageType DelStoredWavelength			= MessageType.Define(Boolean.class);
	public final static MessageType NumWavelengths				= MessageType.Define(Integer.class);
	public final static MessageType UpdateWavelengthParameter	= MessageType.Define(String.class);
	public final static MessageType EchoUpdateWavelengthComplete	= MessageType.Define(Boolean.class);

	// Stored values in the device memory
	public final static MessageType StoredValueCount			= MessageType.Define(Integer.class);
	public final static MessageType ClearStoredValues			= MessageType.Define(Boolean.class);
	public final static MessageType RequestStoredValue			= MessageType.Define(IReadingValues.class);
	public final static MessageType ValueStored					= MessageType.Define(IReadingValues.class);
	public final static MessageType ValueDeleted				= MessageType.Define();

	// Device information and control
	public final static MessageType DevicePowerLevel			= MessageType.Define(Integer.class);
	public final static MessageType BootDevice					= MessageType.Define();
	public final static MessageType AdHocCommand				= MessageType.Define(String.class);
	/**
	 * ButtonPress and ButtonRelease share the Boolean type and differ only as instances.
	 */
	public final static MessageType ButtonPress					= MessageType.Define(Boolean.class);
	public final static MessageType ButtonRelease				= MessageType.Define(Boolean.class);
	/**
	 * Field and payload class share the name DeviceType; in a class literal the name can only be a
	 * type, so this refers to the class.
	 */
	public final static MessageType DeviceType					= MessageType.Define(DeviceType.class);
	public final static MessageType FirmwareVersion				= MessageType.Define(Version.class);
	public final static MessageType Echo						= MessageType.Define(byte[].class);

	// Unlock
	public final static MessageType SerialNumber				= MessageType.Define(byte[].class);
	public final static MessageType UnlockChallenge				= MessageType.Define(byte[].class);
	public final static MessageType Unlock						= MessageType.Define(Boolean.class);

	// Calibration
	public final static MessageType SendCalCommand				= MessageType.Define(ResistorCalibrationInfo.class, WavelengthCalibrationInfo.class);
	public final static MessageType SendUpperCalCommand			= MessageType.Define(UpperResistorCalibrationInfo.class);
	public final static MessageType SendUpperCalComplete		= MessageType.Define();
	public final static MessageType SendWaveCalCommand			= MessageType.Define(WavelengthCalibrationInfo.class);
	public final static MessageType SendWaveCalComplete			= MessageType.Define();
	public final static MessageType CalibrationValues			= MessageType.Define(CalibrationValues.class);

	// PowerChek
	public final static MessageType BluetoothStatus				= MessageType.Define(BluetoothStatus.class);
	public final static MessageType ProductInfo					= MessageType.Define(PowerChekProductInfo.class);
	public final static MessageType ManufacturingDate			= MessageType.Define(Calendar.class);
	public final static MessageType BluetoothName				= MessageType.Define(String.class);
	public final static MessageType BTModuleInfo				= MessageType.Define(PowerChekBTModuleInfo.class);
	public final static MessageType SetBluetoothEnabled			= MessageType.Define(Boolean.class);
	public final static MessageType SetAutoPowerOffDisabled		= MessageType.Define(Boolean.class);
	/**
	 * As with StoredWavelengths, getClass on a new instance yields ArrayList, so StoredTip is not
	 * recorded in the type.
	 */
	public final static MessageType StoredTips					= MessageType.Define(new ArrayList<StoredTip>().getClass());
	public final static MessageType SelectedTip					= MessageType.Define(Integer.class);
	/**
	 * AddTip1 to AddTip3 are three distinct instances of the same Boolean type, told apart by
	 * identity and by field name.
	 */
	public final static MessageType AddTip1						= MessageType.Define(Boolean.class);
	public final static MessageType AddTip2						= MessageType.Define(Boolean.class);
	public final static MessageType AddTip3						= MessageType.Define(Boolean.class);
	public final static MessageType DeleteTips					= MessageType.Define(Boolean.class);
	public final static MessageType SetLowLimit					= MessageType.Define(Boolean.class);
	/**
	 * GetLowLimit and GetWaveRef carry a Double, while their Set counterparts carry a Boolean.
	 */
	public final static MessageType GetLowLimit					= MessageType.Define(Double.class);
	public final static MessageType SetWaveRef					= MessageType.Define(Boolean.class);
	public final static MessageType GetWaveRef					= MessageType.Define(Double.class);
	public final static MessageType PowerChekScreenCal			= MessageType.Define(Boolean.class);
	public final static MessageType PowerChekScreenCalComplete	= MessageType.Define(Boolean.class);

	//Mapping from MessageType to name:
	private static HashMap<MessageType, String> _namesMap = new HashMap<MessageType, String>();

	// Build the names map from the public constants above; this block must stay below them.
	static {
		// getFields returns public fields only, so the private _namesMap is skipped and a
		// non-public MessageType constant would get no name.
		for (Field field : OPMMessageTypes.class.getFields()) {
			// isAssignableFrom also admits fields declared as a subtype of MessageType.
			if (MessageType.class.isAssignableFrom(field.getType())) {
				try {
					// The fields are static, so get takes a null receiver. Were this block above
					// the constants, it would read null here and setDebugInfo would throw into the
					// empty catch, leaving the constants without names.
					MessageType got = (MessageType)field.get(null);
					String name = field.getName();
					// Each field yields one entry, since every constant is a separate instance;
					// the field name is the value.
					_namesMap.put(got, name);
					// The same name is stored on the constant, so it can be read without the map.
					got.setDebugInfo(name);
				} catch (Exception ignoreIt) {
					//nothing to do really
				}
			}
		}
	}

	/**
	 * Returns the live map of message type to field name.
	 */
	public static Map<MessageType, String> getNamesMap() {
		// Returns the map itself; it is filled once when the class loads and nothing in this class
		// changes it afterwards.
		return _namesMap;
	}
}
