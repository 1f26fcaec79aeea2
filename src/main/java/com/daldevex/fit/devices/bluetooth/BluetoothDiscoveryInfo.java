package com.daldevex.fit.devices.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.IEventHandlerEvent;

import java.util.HashMap;

public class BluetoothDiscoveryInfo implements IDiscoverable
{
    public enum BluetoothStatus
    {
        Connected, Searching
    }

    private static HashMap<String, BluetoothStatus> _STATUS     = new HashMap<String, BluetoothStatus>();
    private static EventHandlerDelegate             _STATUSUPDATE = new EventHandlerDelegate();

    String _bluetoothAddress;
    BluetoothID _bluetoothID;
    String _deviceName;

    /**
     * Constructor - uses the address string directly, and provides default
     * "Searching" Bluetooth status if none is known for the address yet
     * 
     * @param deviceID
     * @param address
     * @param name
     */
    public BluetoothDiscoveryInfo(BluetoothID deviceID, String address, String name)
    {
        this(deviceID, address, name, null);
    }
    
    public static IEventHandlerEvent BluetoothStatusUpdate()
    {
        return _STATUSUPDATE;
    }
    
    /**
     * Note: the optional status provides a method for discovery processes to
     * indicate that they are in the context of an active connection
     */
    public BluetoothDiscoveryInfo(BluetoothID deviceID, String address, String name, 
            BluetoothStatus status){
        
        _bluetoothID = deviceID;
        _bluetoothAddress = address;
        _deviceName = name;
        
        if (!_STATUS.containsKey(_bluetoothAddress) && status == null)
        {
            setStatus(BluetoothStatus.Searching);        
        }
        else if (status != null)
        {
            setStatus(status);
        }
    }

    public BluetoothStatus getStatus()
    {
        return _STATUS.get(_bluetoothAddress);
    }

    public void setStatus(BluetoothStatus status)
    {
        _STATUS.put(_bluetoothAddress, status);
        _STATUSUPDATE.Invoke(this, EventArgs.Empty);
    }

    @Override
    public String getName()
    {
        return _bluetoothAddress;
    }
    
    public BluetoothID getBluetoothID()
    {
    	return _bluetoothID;
    }

    public BluetoothDevice getDeviceObject()
    {
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	return (adapter != null) ? adapter.getRemoteDevice(_bluetoothAddress) : null;
    }
    
    @Override
    public String toString()
    {
        return _deviceName;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is based on address, name and Bluetooth ID
        if (obj instanceof BluetoothDiscoveryInfo && obj != null)
        {
            if (obj == this) { return true; }

            BluetoothDiscoveryInfo rhs = ((BluetoothDiscoveryInfo) obj);

            return rhs._bluetoothAddress.equals(_bluetoothAddress) && rhs._deviceName.equals(_deviceName) &&
                   rhs._bluetoothID.equals(_bluetoothID);

        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: uses the address and name
        int result = (_bluetoothAddress != null) ? _bluetoothAddress.hashCode() : 0;
        result = 31 * result + ((_deviceName != null) ? _deviceName.hashCode() : 0);
        return result;
    }
}
