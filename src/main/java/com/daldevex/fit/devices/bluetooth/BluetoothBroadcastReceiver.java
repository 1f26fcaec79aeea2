/*
 * Turns Android Bluetooth broadcasts into typed events that other classes subscribe to through the
 * accessor methods. The constructor builds an IntentFilter for eight actions, and whoever
 * registers this receiver must pass getFilter() so those broadcasts reach onReceive. onReceive
 * compares the action and either raises a Boolean state event or calls _invokeDeviceEvent. That
 * helper turns the intent's device extra into a BluetoothDiscoveryInfo and raises the chosen
 * event. Pairing requests from accepted device classes are answered with a fixed PIN set through
 * reflection, and then a connected event is raised.
 */
package com.daldevex.fit.devices.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.DiscoveryEventType;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.TantorDeviceHost;
import com.daldevex.fit.usbpowermeter.PowerChekDeviceHost;

import java.lang.reflect.Method;

public class BluetoothBroadcastReceiver extends BroadcastReceiver implements IBluetoothBroadcastReceiver
{
    /**
     * PIN string passed to convertPinToBytes when a pairing request comes from one of the accepted
     * device classes.
     */
    private static final String FORCE_PAIR_REQUEST = "1234";
    private EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo> > _devicePinged =
            new EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>>();
    private EventHandlerTDelegate<EventArgsT<Boolean>> _discoveryState = new EventHandlerTDelegate<EventArgsT<Boolean>>();
    private EventHandlerTDelegate<EventArgsT<Boolean>> _bluetoothState = new EventHandlerTDelegate<EventArgsT<Boolean>>();
    private EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>> _deviceDiscovered = new EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>>();
    private EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>> _deviceConnected = new EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>>();
    private EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>> _deviceDisconnected = new EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>>();
    /**
     * Filled once in the constructor and returned by getFilter(). An action left out of it never
     * reaches onReceive, even though onReceive has a branch for it.
     */
    private IntentFilter _filter = new IntentFilter();

    private ILogger _logger = null;
    
    /**
     * The constructor adds every action that onReceive handles. ACTION_PAIRING_REQUEST has to be
     * in the filter or the PIN branch can never run.
     */
    public BluetoothBroadcastReceiver()
    {
        _filter.addAction(BluetoothDevice.ACTION_FOUND);
        _filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        _filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        _filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        _filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        _filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        _filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        _filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        
        // Initialize the logger
        _logger = FCMLog.getLogger(this);
    }

    @Override
    public IEventHandlerTEvent<EventArgsT<Boolean>> DiscoveryStateChanged()
    {
        return _discoveryState;
    }

    @Override
    public IEventHandlerTEvent<EventArgsT<Boolean>> BluetoothStateChanged()
    {
        return _bluetoothState;
    }

    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<BluetoothDiscoveryInfo>> DeviceDiscovered()
    {
        return _deviceDiscovered;
    }

    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<BluetoothDiscoveryInfo>> DeviceConnected()
    {
        return _deviceConnected;
    }


    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<BluetoothDiscoveryInfo>> DeviceDisconnected()
    {
        return _deviceDisconnected;
    }

    @Override
    public IEventHandlerTEvent<DiscoveryEventArgs<BluetoothDiscoveryInfo>> DevicePinged()
    {
        return _devicePinged;
    }
    
    @Override
    public IntentFilter getFilter() {
        return _filter;
    }

    /**
     * Exactly one branch runs for each broadcast. Actions that match no branch, and adapter states
     * other than the two in the switch, raise no event.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        {
            _logger.Info("Bluetooth Discovery: ON");
            _discoveryState.Invoke(this, new EventArgsT<Boolean>(true));
        }
        else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        {
            _logger.Info("Bluetooth Discovery: OFF");
            _discoveryState.Invoke(this, new EventArgsT<Boolean>(false));
        }
        else if (action.equals(BluetoothDevice.ACTION_FOUND))
        {
            _invokeDeviceEvent(intent, _deviceDiscovered, DiscoveryEventType.ItemArrived, "discovered");
        }
        else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) ||
            action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED))
        {
            _invokeDeviceEvent(intent, _deviceDisconnected, DiscoveryEventType.ItemRemoved, "disconnected");
        }
        else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        {
            // If the extra is missing, the ERROR default matches no case, so nothing is raised.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            switch(state)
            {
            // Only STATE_ON reports true and only STATE_TURNING_OFF reports false. STATE_OFF and
            // STATE_TURNING_ON are ignored, so listeners learn of a shutdown as soon as it begins.
            case BluetoothAdapter.STATE_ON:
                _logger.Info("Bluetooth State: ON");
                _bluetoothState.Invoke(this, new EventArgsT<Boolean>(true));
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                _logger.Info("Bluetooth State: OFF");
                _bluetoothState.Invoke(this, new EventArgsT<Boolean>(false));
                break;
            }
        }
        else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The PIN is given only to the kinds of device that discovery looks for; any other
            // device is left to the system's pairing dialog.
            BluetoothID deviceID = new BluetoothID(device.getBluetoothClass().hashCode());
            if (!PowerChekDeviceHost.BLUETOOTH_IDS.contains(deviceID) && !TantorDeviceHost.BLUETOOTH_IDS.contains(deviceID)) {
                return;
            }

            try {
                // Both methods are looked up by name at runtime. Any lookup or invoke failure
                // lands in the catch blocks and skips the connected event.
                Method m = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
                // The class object is passed as the receiver argument, and Method.invoke ignores
                // that argument when the method is static.
                byte[] pinBytes = (byte[]) m.invoke(BluetoothDevice.class, FORCE_PAIR_REQUEST);
                try {
                    m = BluetoothDevice.class.getMethod("setPin", byte[].class);
                    // The PIN goes to the device taken from this pairing intent. The connected
                    // event below fires only if this call returns without throwing.
                    m.invoke(device, pinBytes);
                    _logger.Info("Successfully set PIN on Bluetooth device.");
                    // Fire the connected event
                    _invokeDeviceEvent(intent, _deviceConnected, DiscoveryEventType.ItemArrived, "connected");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Shared by the discovered, disconnected and connected paths. It reads EXTRA_DEVICE, derives
     * the BluetoothID, logs the device and raises the given event with the given event type.
     */
    private void _invokeDeviceEvent(Intent intent, EventHandlerTDelegate<DiscoveryEventArgs<BluetoothDiscoveryInfo>> event, DiscoveryEventType eventType, String message)
    {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        BluetoothID deviceID = new BluetoothID(device.getBluetoothClass().hashCode());
        
        _logger.Info("Bluetooth Device " + device.getName() + " " + deviceID.hashCode() + "  at address " + device.getAddress() + " " + message);
        BluetoothDiscoveryInfo args = new BluetoothDiscoveryInfo(deviceID, device.getAddress(), device.getName());
        event.Invoke(this, new DiscoveryEventArgs<BluetoothDiscoveryInfo>(args, eventType));
    }
}
