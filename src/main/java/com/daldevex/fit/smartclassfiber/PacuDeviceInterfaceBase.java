/*
 * Sets a stream-specific model label for a Pacu interface after the SCF base constructor runs;
 * PacuDeviceInterface replaces it with its own label.
 */
package com.daldevex.fit.smartclassfiber;

public class PacuDeviceInterfaceBase extends SCFDeviceInterfaceBase implements ISCFDeviceInterface
{

    public PacuDeviceInterfaceBase(PacuNetworkStream networkStream)
    {
        super(networkStream);
        _modelInfo = "Wifi-Pacu";
    }

    protected PacuDeviceInterfaceBase(PacuSerialStream serialStream)
    {
        super(serialStream);
        _modelInfo = "Serial-Pacu";
    }

    protected PacuDeviceInterfaceBase(PacuIOStream pacuStream)
    {
        super(pacuStream);
        _modelInfo = "WIFI/USB-Pacu";
    }
}
