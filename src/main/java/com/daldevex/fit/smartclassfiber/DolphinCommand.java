package com.daldevex.fit.smartclassfiber;

/**
 * One "KEY VALUE" setting sent to the microscope as an ad hoc command. The device echoes it as
 * "KEY = VALUE", and the key is what the echo is matched on.
 */
public class DolphinCommand
{
    public String key;
    private String _value;

    public DolphinCommand(String key, String value)
    {
        this.key = key;
        _value = value;
    }

    /**
     * The command text sent to the device.
     */
    @Override
    public String toString()
    {
        return key + " " + _value;
    }
}
