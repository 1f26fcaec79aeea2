package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.ICATEvent;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.usbpowermeter.DeviceType;
import com.daldevex.fit.usbpowermeter.IReadingValues;
import com.daldevex.fit.usbpowermeter.StoredWavelength;

import java.util.TreeSet;

/**
 * Contract for an OPM device. Each changeable setting pairs a plain getter with a command getter,
 * named getSetX, that performs the change.
 */
public interface IOPMDevice extends IDevice
{
	/**
	 * Raised on a button press on the device. ButtonHeld is a separate event.
	 */
	ICATEvent ButtonPressed();

	ICATEvent ButtonHeld();

	boolean getIsConnected();

	/**
	 * The name is spelled "Recieved". Implementations must use that exact spelling to override it.
	 * Each event carries the IReadingValues of one reading.
	 */
	IEventHandlerTEvent<EventArgsT<IReadingValues>> ReadingReceived();

	/**
	 * Frozen state is read here and changed only through getSetAreReadingsFrozen.
	 */
	boolean getAreReadingsFrozen();

	ICATCommandT<Boolean> getSetAreReadingsFrozen();

	/**
	 * Reports unlock state. Unlocking is attempted through getTryUnlock.
	 */
	boolean getIsUnlocked();

	/**
	 * Reports initialization. It is started through getInitialize.
	 */
	boolean getIsInitialized();

	/**
	 * Read-only view of auto wavelength mode. Change it with getSetIsAutoWavelengthMode.
	 */
	boolean getIsAutoWavelengthMode();

	ICATCommandT<Boolean> getSetIsAutoWavelengthMode();
	

	/**
	 * Gets a list of stored wavelengths.
	 */
	ReadOnlyObservableCollection<Integer> getStoredWavelengths();

	/**
	 * Gets a list of stored wavelength information.
	 */
	ReadOnlyObservableCollection<StoredWavelength> getStoredWavelengthInfo();

	/**
	 * Gets the current active wavelength
	 */
	int getWavelength();

	/**
	 * Sets the selected wavelength.
	 */
	ICATCommandT<Integer> getSetWavelength();

	/**
	 * Gets the threshold setting
	 */
	double getThreshold();

	/**
	 * Gets whether or not threshold operations are supported by this device
	 */
	boolean getIsThresholdSupported();

	/**
	 * The amount of wavelengths that are allowed for this OPM device.
	 */
	int getMaxAllowableStoredWavelengths();

	/**
	 * Sets the threshold setting.
	 */
	ICATCommandT<Double> getSetThreshold();

	/**
	 * Gets the power units of the OPM
	 */
	PowerUnits getUnits();

	/**
	 * Sets the power units of the OPM
	 */
	ICATCommandT<PowerUnits> getSetUnits();

	/**
	 * Gets whether or not this OPM is operating in perm power mode.
	 */
	boolean getIsPermPowerMode();

	/**
	 * Sets whether or not this OPM is operating in perm power mode.
	 */
	ICATCommandT<Boolean> getSetPermPowerMode();

	/**
	 * Gets the current reference value.
	 */
	double getReference();

	/**
	 * Sets a new reference value.
	 */
	ICATCommand getSetReference();

	/**
	 * The current reading values formatted as strings.
	 */
	FormattedReadingValue getCurrentFormattedReading();

	/**
	 * Gets the interval that readings occur
	 */
	double getReadingInterval();
	/**
	 * Setter for the interval returned by getReadingInterval.
	 */
	void setReadingInterval(double readingInterval);
	
	/**
	 * Gets the last set of power meter reading values
	 */
	IReadingValues getCurrentReadingValues();

	/**
	 * Gets the device type.
	 */
	DeviceType getDeviceType();

	/**
	 * Sends the initialize command to the associated device
	 */
	ICATCommand getInitialize();

	/**
	 * Gets a collection of readings that are saved on the OPM
	 */
	ReadOnlyObservableCollection<IReadingValues> getStoredReadings();

	/**
	 * Requests the stored readings from the OPM.
	 */
	ICATCommand getRequestStoredReadings();

	/**
	 * Attempts to unlock the device
	 */
	ICATCommand getTryUnlock();
	
	/**
	 * Gets the serial number as a string
	 */
	String getSerialNumberString();

	/**
	 * Gets the friendly name
	 */
	@Override
	String getName();

	/**
	 * Starts timed readings.
	 */
	ICATCommand getStartReadings();

	/**
	 * Stops timed readings
	 */
	ICATCommand getStopReadings();

	/**
	 * Clears readings from the OPM
	 */
	ICATCommand getClearStoredReadings();

	/**
	 * Adds wavelengths to the OPM
	 */
	ICATCommandT<TreeSet<Integer>> getAddStoredWavelengths();

	/**
	 * Removes wavelengths from the OPM.
	 */
	ICATCommandT<TreeSet<Integer>> getRemoveStoredWavelengths();

	/**
	 * Gets the serial number
	 */
	byte[] getSerialNumber();

	/**
	 * Redeclared from IDevice without change.
	 */
	@Override
	String getDisplayName();

	/**
	 * Redeclared from IDevice without change.
	 */
	@Override
	Version getFirmwareVersion();

	/**
	 * Request wavelength information from the OPM
	 */
	ICATCommandT<TreeSet<StoredWavelength>> getUpdateWavelengthInfo();
	
}
