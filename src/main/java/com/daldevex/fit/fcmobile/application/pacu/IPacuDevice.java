package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.smartclassfiber.AutoOffTime;
import com.daldevex.fit.smartclassfiber.FirmwareResult;

/**
 * In PacuDevice, getConnectionType is always WIFI and getLatestFirmwareVersion may be null. The
 * battery status, auto-off and USB status getters replace missing host values with Error, Never,
 * or two None entries (ports A and B) respectively.
 */
public interface IPacuDevice extends IDevice
{
    /**
     * Current Firmware Version
     */
    Version getCurrentFirmwareVersion();


    /**
     * Latest Firmware Version
     */
    Version getLatestFirmwareVersion();

    /**
     * Hardware Version
     */
    String getHardwareVersion();

    /**
     * Hardware Assembly
     */
    String getHardwareAssembly();

    /**
     * Battery Level
     */
    int getBatteryLevel();

    /**
     * Battery Level in Volts
     */
    double getBatteryLevelVolts();


    /**
     * Battery Status
     */
    BatteryStatus getBatteryStatus();

    /**
     * AutoOff On Battery
     */
    AutoOffTime getAutoOffOnBattery();
    /**
     * AutoOff On Battery setter
     */
    void setAutoOffOnBattery(AutoOffTime value);


    /**
     * AutoOff On Power
     */
    AutoOffTime getAutoOffOnPower();
    /**
     * AutoOff On Power setter
     */
    void setAutoOffOnPower(AutoOffTime value);

    /**
     * Pacu usb input status - both A and B
     */
    HardwareID[] getUsbStatus();

    /**
     * Pacu A connection status
     */
    HardwareID getPortAConnection();
    /**
     * Pacu B connection status
     */
    HardwareID getPortBConnection();

    /**
     * Pacu Connection type
     */
    ConnectionType getConnectionType();


    /// <summary>
    /// Update the firmware
    /// </summary>
    FirmwareResult UpdateFirmware();


    /// <summary>
    /// Reset the device
    /// </summary>
    void Reset();


    /**
     * Get Serial Number
     * @return Serial Number of the device
     */
    String getSerialNumber();
}
