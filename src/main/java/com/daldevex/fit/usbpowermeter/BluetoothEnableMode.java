/*
 * Holds the Bluetooth enable flag and mode byte for a request, or the boolean outcome for a reply,
 * as plain mutable fields.
 */
package com.daldevex.fit.usbpowermeter;

public class BluetoothEnableMode
{
    private boolean _result;
    private boolean _enable;
    private byte _mode;

    public BluetoothEnableMode(boolean enable, byte mode)
    {
        _enable = enable;
        _mode = mode;
    }

    /**
     * Reply form: enable stays false and mode stays 0 unless set later.
     */
    public BluetoothEnableMode(boolean result)
    {
        _result = result;
    }

    public void setEnable(boolean value)
    {
        this._enable = value;
    }
    public boolean getEnable()
    {
        return _enable;
    }
    public void setMode(byte value)
    {
        this._mode = value;
    }
    public byte getMode()
    {
        return _mode;
    }
    public void setResult(boolean value)
    {
        this._result = value;
    }
    public boolean getResult()
    {
        return _result;
    }
}
