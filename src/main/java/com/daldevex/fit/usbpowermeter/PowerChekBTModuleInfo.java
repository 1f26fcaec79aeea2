/*
 * Holds four text fields describing a Bluetooth module: device address, controller ID, firmware
 * version and firmware build.
 */
package com.daldevex.fit.usbpowermeter;

public class PowerChekBTModuleInfo
{
    /**
     * Each field starts as an empty string, so getters return "" rather than null until set;
     * setters store whatever they are given, null included.
     */
    private String _deviceAddress = "";
    private String _controllerID = "";
    private String _firmwareVersion = "";
    private String _firmwareBuild = "";

    public void setDeviceAddress(String value)
    {
        _deviceAddress = value;
    }
    public String getDeviceAddress()
    {
        return _deviceAddress;
    }

    public void setControllerID(String value)
    {
        _controllerID = value;
    }
    public String getControllerID()
    {
        return _controllerID;
    }

    public void setFirmwareVersion(String value)
    {
        _firmwareVersion = value;
    }

    public String getFirmwareVersion()
    {
        return _firmwareVersion;
    }

    public void setFirmwareBuild(String value)
    {
        _firmwareBuild = value;
    }

    public String getFirmwareBuild()
    {
        return _firmwareBuild;
    }

}
