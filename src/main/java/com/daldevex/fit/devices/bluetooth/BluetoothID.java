/*
 * Wraps an integer Bluetooth class value as a lookup key. Equality and hashCode both use that
 * integer alone.
 */
package com.daldevex.fit.devices.bluetooth;

public class BluetoothID
{
	private int _bluetoothClass;
	
	public BluetoothID(int bluetoothClass)
	{
		_bluetoothClass = bluetoothClass;
	}

    @Override
    public int hashCode()
    {
        // The hash is the wrapped class value itself, and callers log this number as the device's
        // class.
        return _bluetoothClass;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof BluetoothID && obj != null)
        {
            if (obj == this) { return true; }

            BluetoothID rhs = ((BluetoothID) obj);

            return rhs._bluetoothClass == _bluetoothClass;
        }

        return false;
    }
}
