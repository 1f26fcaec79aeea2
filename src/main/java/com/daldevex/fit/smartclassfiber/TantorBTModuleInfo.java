/*
 * Holds four strings about a module: device address, controller ID, firmware version and firmware
 * build. Each starts as an empty string, so its getter returns empty rather than null until set,
 * and each setter replaces its value on its own.
 */
package com.daldevex.fit.smartclassfiber;

public class TantorBTModuleInfo {

    public void setDeviceAddress(String value)
    {
        _deviceAddress = value;
    }

    private String _deviceAddress = "";
    public String getDeviceAddress() {
        return _deviceAddress;
    }

    private String _controllerID = "";
    public void setControllerID(String value)
    {
        _controllerID = value;
    }

    public String getControllerID() {
        return _controllerID;
    }

    public void setFirmwareVersion(String value)
    {
        _firmwareVersion = value;
    }

    private String _firmwareVersion = "";
    public String getFirmwareVersion() {
        return _firmwareVersion;
    }

    public void setFirmwareBuild(String value)
    {
        _firmwareBuild = value;
    }

    private String _firmwareBuild = "";
    public String getFirmwareBuild() {
        return _firmwareBuild;
    }
}
