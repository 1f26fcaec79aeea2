package com.daldevex.fit.hacks.interop.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.daldevex.fit.dotnet.CollectionChangedAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.ICollectionChangedEventHandler;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.fcmobile.application.IDeviceManager;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.hacks.interop.Intents;
import com.daldevex.fit.hacks.interop.structs.DeviceDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Interop harness for the DeviceManager. This class handles
 * callbacks from the framework and exposes the available devices
 * and the selected device over broadcasts.
 *
 */
public class InterOpCOMHarness extends InterOpObjectHarnessBase
{

    // Interface/State
    private final IInterOp _interOp;
    private final IDeviceManager _manager;
    private final HashMap<IDevice, String> _map;
    private final List<DeviceDescription> _collection;

    // Custom Type Converters
    private final IConverter<IDevice> _deviceConverter;

    // Callbacks
    private IPropertyChangedEventHandler _propertyChangedHandler;
    private ICollectionChangedEventHandler<IDevice> _collectionChangedHandler;
    private DeviceBroadcastReceiver _funcReceiver;


    public InterOpCOMHarness(InterOpBroadcaster broadcaster,
                             IDeviceManager manager,
                             IInterOp interOp)
    {
        super(broadcaster);
        assert manager != null;

        _interOp = interOp;
        _deviceConverter = new IConverter<IDevice>() {
            @Override
            public IDevice convert(Intent val) {
                DeviceDescription dev = (DeviceDescription) Converters.CONVERTER_PARCELABLE.convert(val);
                for(IDevice item : _manager.getAvailableDevices()) {
                    String token = _map.get(item);
                    if(dev.Token.equals(token)) return item;
                }

                return null;
            }
        };

        _propertyChangedHandler = new IPropertyChangedEventHandler() {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs e) {
                String propertyName = e.getPropertyName();
                if(propertyName.equals("SelectedDevice")) {
                    Intent filter = new Intent(Intents.DEVICE_SELECTED_ACTION);
                    IDevice val = _manager.getSelectedDevice();
                    String token = _map.get(val);
                    filter.putExtra(Intents.VALUE, Convert(val, token));
                    _broadcaster.invoke(filter);
                }
            }
        };


        _collectionChangedHandler = new ICollectionChangedEventHandler<IDevice>() {
            @Override
            public void Invoke(CollectionChangedAction e, IDevice oldItem, IDevice newItem, int beginIndex) {
                synchronized (_collection)
                {
                    if(e.equals(CollectionChangedAction.Add)) {
                        DeviceDescription value = _addToCollection(newItem);
                        _broadcastDeviceArrival(value);

                    } else if(e.equals(CollectionChangedAction.Remove)) {
                        DeviceDescription item = _collection.remove(beginIndex);
                        _broadcastDeviceRemoval(item);

                    } else if(e.equals(CollectionChangedAction.Replace)) {
                        DeviceDescription oldItemB = _collection.get(beginIndex);
                        String newToken = _broadcaster.getNextToken();
                        _map.put(newItem, newToken);
                        DeviceDescription newItemB = Convert(newItem, newToken);
                        _collection.set(beginIndex, newItemB);
                        _broadcastDeviceRemoval(oldItemB);
                        _broadcastDeviceArrival(newItemB);

                    } else if(e.equals(CollectionChangedAction.Clear)){
                        for(DeviceDescription item : _collection) {
                            _broadcastDeviceRemoval(item);
                        }

                        _collection.clear();
                    }
                }
            }
        };

        _manager = manager;
        _map = new HashMap<IDevice, String>();
        _collection = new ArrayList<DeviceDescription>();

        // Register the devices that are already available.
        for(IDevice item : _manager.getAvailableDevices()) {
            _addToCollection(item);
        }

        _manager.getAvailableDevices().CollectionChanged().AddHandler(_collectionChangedHandler);
        _manager.PropertyChanged().AddHandler(_propertyChangedHandler);

        _funcReceiver = new DeviceBroadcastReceiver();
        _broadcaster.register(_funcReceiver,
                Intents.getIntentFilter(Intents.COM_INTENTS));

        selectedItemCallback();
    }

    /**
     * Protected method to broadcast the intent correctly for the ItemRemoved FCM.
     *
     * @param device Item to broadcast removal for.
     */
    protected void _broadcastDeviceRemoval(DeviceDescription device) {
        Intent info = new Intent(Intents.DEVICE_REMOVED_ACTION);
        info.putExtra(Intents.VALUE, device);
        _broadcaster.invoke(info);
    }

    /**
     * Protected method to broadcast the intent correctly for the ItemArrived FCM.
     *
     * @param device Item to broadcast arrival for.
     */
    protected void _broadcastDeviceArrival(DeviceDescription device) {
        Intent info = new Intent(Intents.DEVICE_ARRIVED_ACTION);
        info.putExtra(Intents.VALUE, device);
        _broadcaster.invoke(info);
    }

    private DeviceDescription _addToCollection(IDevice device) {
        String token = _broadcaster.getNextToken();
        _map.put(device, token);
        DeviceDescription newItem = Convert(device, token);
        _collection.add(newItem);

        return newItem;
    }

    /**
     * Tests the device to see if its a microscope.
     *
     * @param device Device to test.
     * @return Returns true if device is a microscope.
     */
    public static boolean Microscope(IDevice device)
    {
        assert(device != null);
        return (device instanceof IMicroscope);
    }

    /**
     * Tests the device to see if it is an OPM.
     * @param device Device to test.
     *
     * @return Returns true if device is an OPM.
     */
    public static boolean OPM(IDevice device)
    {
        assert(device != null);
        return  (device instanceof IOPMDevice);
    }

    /**
     * Test if the device is supported under our API/BroadReceiver
     * constraints.
     *
     * @param device Device to check.
     * @return True if device is either a microscope or an OPM.
     */
    public static boolean Supported(IDevice device)
    {
        return Microscope(device) ^ OPM(device);
    }

    /**
     * Maps a device into a device description instance Parcel. Returns DeviceDescription.NULL
     * if the device is null; unsupported devices are marked with the type "UNSUPPORTED".
     *
     * @param device Device to convert to a DeviceDescription Parcel.
     * @param token Token identifying the device.
     * @return The device mapped into our format.
     */
    public static DeviceDescription Convert(IDevice device, String token)
    {
        DeviceDescription result;
        if(device == null) {
            result = DeviceDescription.NULL;
        } else {
            String nullFeedback = "UNKNOWN";
            String nullFeedbackModel = "UNKNOWN";
            String nullFeedbackLabel = "UNKNOWN";
            String nullFeedbackClass = "UNSUPPORTED";

            String displayName = (device.getDisplayName() != null) ? device.getDisplayName() : nullFeedback;
            String shortName = (device.getShortName() != null) ? device.getShortName() : nullFeedbackModel;
            String label = (device.getLabel() != null) ? device.getLabel() : nullFeedbackLabel;
            String deviceClass = nullFeedbackClass;

            if(Supported(device)) {
                if(Microscope(device)) {
                    deviceClass = "MICROSCOPE";
                } else if(OPM(device)) {
                    deviceClass = "OPM";
                }
            }

            result = new DeviceDescription(displayName, shortName, label, deviceClass, token);

        }

        return result;
    }


    @Override
    protected void selectedItemCallback() {

    }

    private class DeviceBroadcastReceiver extends BroadcastReceiver
    {

        /**
         * This method is the primary callback from intent broadcasts. It runs
         * on the broadcaster's background handler thread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
           if(_manager == null) return;

            String action = intent.getAction();

            if(action.equals(Intents.GET_DEVICES_ACTION)) {
                ArrayList<Parcelable> val = new ArrayList<Parcelable>();
                synchronized (_collection) {
                    for(DeviceDescription item : _collection) {
                        val.add(item);
                    }
                }
                _invokeGetParcelableList(intent, val);

            } else if(action.equals(Intents.GET_ACTIVE_ACTION)) {
                _interOp.setInterOpActive(true);
                _invokeGet(intent, true);

            } else if(action.equals(Intents.SET_ACTIVE_ACTION)) {
                _invokeSet(intent, Converters.CONVERTER_BOOLEAN, new IActionT<Boolean>()
                        {
                            @Override
                            public void Invoke(Boolean active) {
                                _interOp.setInterOpActive(active);
                            }
                        });

            } else if(action.equals(Intents.GET_DEVICE_ACTION)) {
                IDevice device = _manager.getSelectedDevice();
                String token = _map.get(device);
                DeviceDescription value = Convert(device, token);
                _invokeGet(intent, value);

            } else if(action.equals(Intents.SET_DEVICE_ACTION)) {
                _invokeSet(intent, _deviceConverter, new IActionT<IDevice>()
                        {
                            @Override
                            public void Invoke(IDevice device) {
                                _manager.getSetSelectedDevice().Execute(device);

                            }
                        });
            }
        }

    }
}
