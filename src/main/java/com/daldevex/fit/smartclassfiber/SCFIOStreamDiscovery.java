/*
 * Merges WiFi, Bluetooth and USB discoveries into one list of SCFIOStream items, one per device
 * serial number. Each arriving stream is filtered by name, Bluetooth ID or hardware ID, opened if
 * closed and asked for its serial number. Its address or port name is then recorded against that
 * serial, and the stream either joins the existing SCFIOStream with that serial or starts a new
 * one. A removed stream is looked up through the same map and detached, and the SCFIOStream is
 * dropped once the checks find no other transport left for that serial. Streams that never report
 * a serial are ignored on arrival and on removal.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.DiscoveryBase;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.devices.InputStreamQueue;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStream;
import com.daldevex.fit.devices.network.NetworkIOStream;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.inspection.InspectionModule;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SCFIOStreamDiscovery
        extends DiscoveryBase<SCFIOStream>
{
    private final ILogger _Logger = FCMLog.getLogger(this);
    // Underlying stream discovery components
    private IDiscoveryBase<NetworkIOStream> _netStreamDisco;
    private IDiscoveryBase<BluetoothIOStream> _btStreamDisco;
    private IDiscoveryBase<SerialStream> _usbStreamDisco;

    /**
     * Network stream name to serial number; the Bluetooth and USB removal paths also read its
     * values to tell whether a WiFi link to the device remains.
     */
    private Map<String, String> _addressToSerNoMap;
    private Map<String, String> _btAddressToSerNoMap;
    private Map<String, String> _portNameToSerNoMap;

    public SCFIOStreamDiscovery(
            IDiscoveryBase<NetworkIOStream> netStreamDisco,
            IDiscoveryBase<BluetoothIOStream> btStreamDisco,
            IDiscoveryBase<SerialStream> usbStreamDisco)
    {
        _netStreamDisco = netStreamDisco;
        _btStreamDisco = btStreamDisco;
        _usbStreamDisco = usbStreamDisco;

        _addressToSerNoMap = new HashMap<String, String>();
        _btAddressToSerNoMap = new HashMap<String, String>();
        _portNameToSerNoMap = new HashMap<String, String>();

        // initialize items discovered so far and add event handlers for arrival and removal
        // of future items. several tests to determine discovered item type are used before
        // the SCF iostream objects are created.
        for (NetworkIOStream networkStream : netStreamDisco.GetAvailableItems())
            OnNetworkStreamArrived(networkStream);
        for (BluetoothIOStream btStream : btStreamDisco.GetAvailableItems())
            OnBTStreamArrived(btStream);
        for (SerialStream usbStream : usbStreamDisco.GetAvailableItems())
            OnUSBStreamArrived(usbStream);

        // From here on, arrivals and removals follow the same paths the start-up loops used, so a
        // stream found later is treated like one present at construction.
        _netStreamDisco.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<NetworkIOStream>>() {
            @Override
            public void Invoke(Object sender, DiscoveryEventArgs<NetworkIOStream> e)
            {
                OnNetworkStreamArrived(e.getItem());
            }
        });

        _netStreamDisco.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<NetworkIOStream>>()
        {
            @Override
            public void Invoke(Object sender, DiscoveryEventArgs<NetworkIOStream> e)
            {
                OnNetworkStreamRemoved(e.getItem());
            }
        });

        _btStreamDisco.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<BluetoothIOStream>>() {
            @Override
            public void Invoke(Object sender, DiscoveryEventArgs<BluetoothIOStream> e)
            {
                OnBTStreamArrived(e.getItem());
            }
        });

        _btStreamDisco.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<BluetoothIOStream>>() {
            @Override
            public void Invoke(Object sender, DiscoveryEventArgs<BluetoothIOStream> e)
            {
                OnBTStreamRemoved(e.getItem());
            }
        });

        _usbStreamDisco.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<SerialStream>>() {
            @Override
            public void Invoke(Object sender, DiscoveryEventArgs<SerialStream> e)
            {
                OnUSBStreamArrived(e.getItem());
            }
        });

        _usbStreamDisco.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<SerialStream>>() {
            @Override
            public void Invoke(Object sender, DiscoveryEventArgs<SerialStream> e)
            {
                OnUSBStreamRemoved(e.getItem());
            }
        });
    }

    private void OnNetworkStreamArrived(NetworkIOStream networkStream)
    {
        // Only streams whose device name contains "FiberChek", or that report isPacuMicStream, are
        // taken; removal repeats the same test.
        if (networkStream.getDeviceName().contains("FiberChek") ||
                networkStream.isPacuMicStream())
        {
            // The stream must be open before GetSerialNumber writes the query to it.
            if (networkStream.getIsOpen() == false)
                networkStream.Open();

            // Get the serial number for the network stream and use that to determine if we have other connections
            Ref<String> serNo = GetSerialNumber(networkStream);
            // A null serial means no reply within the attempts; the stream is then neither mapped
            // nor added, so its later removal finds nothing to undo.
            if (serNo.item != null){
                // add addy->serno to map for removal reference
                _addressToSerNoMap.put(networkStream.getName(), serNo.item);

                // Items are looked up by serial-number text, the same string SCFIOStream.getName
                // returns, so a device seen over a second transport is merged rather than listed
                // twice.
                if (super.getItems().containsKey(String.valueOf(serNo.item)))
                {
                    _Logger.Debug("*** Set Network stream in exising SCFIOStream. ***");
                    super.getItems().get(String.valueOf(serNo.item)).setNetStream(networkStream);
                }
                else
                {
                    _Logger.Debug("*** Add new SCFIOStream with Network stream since no connections exist. ***");
                    SCFIOStream scfStream = new SCFIOStream(networkStream);
                    scfStream.setSerialNumber(serNo.item);
                    scfStream.setDiscoverer(this);
                    // Serial number and discoverer are set before AddItem so the new item carries
                    // them from the moment it is listed.
                    super.AddItem(scfStream);
                }
            }
        }
    }

    private void OnNetworkStreamRemoved(NetworkIOStream networkStream)
    {
        if (networkStream.getDeviceName().contains("FiberChek") ||
                networkStream.isPacuMicStream())
        {
            String address = networkStream.getName();
            // Streams never mapped on arrival, for example those without a serial reply, are
            // skipped.
            if (_addressToSerNoMap.containsKey(address))
            {
                // look up and remove address to serno from map
                String serNo = _addressToSerNoMap.remove(address);
                if (super.getItems().containsKey(String.valueOf(serNo)))
                {
                    SCFIOStream scfStream = super.getItems().get(String.valueOf(serNo));
                    // Clearing WiFi leaves the route as it is; the device stays listed while a USB
                    // or Bluetooth stream is still held.
                    scfStream.setNetStream(null);

                    // only really lost device if no other connects exist
                    if (scfStream.getUSBStream() == null && scfStream.getBTStream() == null)
                    {
                        _Logger.Debug("*** Lost Wifi and already no USB, so device is really gone. ***");
                        super.RemoveItem(scfStream);
                    }
                    else
                    {
                        _Logger.Debug("*** Lost Wifi but still have USB, so hang onto device. ***");
                    }
                }
            }
        }
    }

    private void OnBTStreamArrived(BluetoothIOStream btStream)
    {
        // Filtered by Bluetooth ID against TantorDeviceHost.BLUETOOTH_IDS; removal uses the same
        // test, so arrival and removal agree on which streams count.
        if (TantorDeviceHost.BLUETOOTH_IDS.contains(btStream.getBluetoothID()))
        {
            if (btStream.getIsOpen() == false)
                btStream.Open();

            // Get the serial number for the stream and use that to determine if we have other connections
            Ref<String> serNo = GetSerialNumber(btStream);
            if (serNo.item != null)
            {
                // add addy->serno to map for removal reference
                _btAddressToSerNoMap.put(btStream.getName(), serNo.item);

                if (super.getItems().containsKey(String.valueOf(serNo.item)))
                {
                    _Logger.Debug("*** Set BT stream in exising SCFIOStream. ***");
                    super.getItems().get(String.valueOf(serNo.item)).setBTStream(btStream);
                }
                else
                {
                    _Logger.Debug("*** Add new SCFIOStream with BT stream since no connections exist. ***");
                    SCFIOStream scfStream = new SCFIOStream(btStream);
                    scfStream.setSerialNumber(serNo.item);
                    scfStream.setDiscoverer(this);
                    super.AddItem(scfStream);
                }
            }
        }
    }

    private void OnBTStreamRemoved(BluetoothIOStream btStream)
    {
        if (TantorDeviceHost.BLUETOOTH_IDS.contains(btStream.getBluetoothID()))
        {
            String btAddress = btStream.getName();
            if (_btAddressToSerNoMap.containsKey(btAddress))
            {
                // look up and remove address to serno from map
                String serNo = _btAddressToSerNoMap.remove(btAddress);
                if (super.getItems().containsKey(String.valueOf(serNo)))
                {
                    SCFIOStream scfStream = super.getItems().get(String.valueOf(serNo));
                    // setBTStream(null) removes the BT stream and clears the fallback but does not
                    // change the current route. The device is then kept while a USB stream remains
                    // or a WiFi address in _addressToSerNoMap still maps to this serial.
                    scfStream.setBTStream(null);

                    // only really lost device if no other connects exist
                    if (scfStream.getUSBStream() == null && !_addressToSerNoMap.containsValue(serNo))
                    {
                        _Logger.Debug("*** Lost BT and already no USB, so device is really gone. ***");
                        super.RemoveItem(scfStream);
                    }
                    else
                    {
                        _Logger.Debug("*** Lost BT but still have USB, so hang onto device. ***");
                    }
                }
            }
        }
    }

    private void OnUSBStreamArrived(SerialStream usbStream)
    {
        // USB streams count only when their hardware ID is in InspectionModule.HARDWARE_IDS.
        if (InspectionModule.HARDWARE_IDS.contains(usbStream.getHardwareID()))
        {
            if (usbStream.getIsOpen() == false)
                usbStream.Open();
            Ref<String> serNo = GetSerialNumber(usbStream);
            if (serNo.item != null)
            {
                // add addy->serno to equivalent map
                _portNameToSerNoMap.put(usbStream.getName(), serNo.item);

                if (super.getItems().containsKey(String.valueOf(serNo.item)))
                {
                    _Logger.Debug("*** Set USB stream in existing SCFIOStream. ***");
                    // setUSBStream moves input and output to USB even when Bluetooth or WiFi was
                    // carrying them.
                    super.getItems().get(String.valueOf(serNo.item)).setUSBStream(usbStream);
                }
                else
                {
                    _Logger.Debug("*** Add new SCFIOStream with USB stream since no connections exist. ***");
                    SCFIOStream scfStream = new SCFIOStream(usbStream);
                    scfStream.setSerialNumber(serNo.item);
                    scfStream.setDiscoverer(this);
                    super.AddItem(scfStream);
                }
            }
        }
    }

    private void OnUSBStreamRemoved(SerialStream usbStream)
    {
        if (InspectionModule.HARDWARE_IDS.contains(usbStream.getHardwareID()))
        {
            String portName = usbStream.getName();
            if (_portNameToSerNoMap.containsKey(portName))
            {
                // look up and remove address to serno from map
                String serNo = _portNameToSerNoMap.remove(portName);
                if (super.getItems().containsKey(String.valueOf(serNo)))
                {
                    SCFIOStream scfStream = super.getItems().get(String.valueOf(serNo));
                    // setUSBStream(null) reroutes to Bluetooth if held, else WiFi. The item is
                    // removed only when neither a Bluetooth stream nor a mapped WiFi address is
                    // left.
                    scfStream.setUSBStream(null);

                    // only really lost device if no other connects exist
                    if (scfStream.getBTStream() == null && !_addressToSerNoMap.containsValue(serNo))
                    {
                        _Logger.Debug("*** Lost USB and already no BT, so device is really gone. ***");
                        super.RemoveItem(scfStream);
                    }
                    else
                    {
                        _Logger.Debug("*** Lost USB but still have BT, so hang onto device. ***");
                    }
                }
            }
        }
    }

    /**
     * Each attempt waits up to 1000 ms, so a stream that never answers delays its discovery by
     * about three seconds before being given up.
     */
    private static final int MAX_GET_SERNO_ATTEMPTS = 3;
    /**
     * Sends the SNO query over the stream and listens through a temporary InputStreamQueue with
     * the SmartFiber parser; the returned Ref holds the serial, or null if no SNO reply came.
     */
    private static Ref<String> GetSerialNumber(final IDeviceIOStream stream)
    {
        final Ref<String> serialNo = new Ref<String>(null);
        final ManualResetEvent readWait = new ManualResetEvent(false);

        IEventHandlerT<DeviceMessageEventArgs> deviceMessageReceivedHandler = new IEventHandlerT<DeviceMessageEventArgs>() {
            @Override
            public void Invoke(Object sender, DeviceMessageEventArgs e)
            {
                String response = null;
                try {
                    response = new String(e.getMessage().getData(), "US-ASCII");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                if (response != null)
                {
                    // Example: a reply "SNO 1 AB1234" splits into ["SNO", "1", "AB1234"], so
                    // args[2] is "AB1234"; the limit of 7 keeps any further text in the last part.
                    String[] args = response.split("\\s+", 7); //Command string is whitespace delimited
                    if (args[0].equalsIgnoreCase("SNO")) // Get serial number
                    {
                        serialNo.item = args[2]; //0 = SNO, 2 = Serial number string
                        // Setting the event wakes the WaitOne in the send loop early instead of
                        // letting it run out its timeout.
                        readWait.Set();
                    }
                }
            }
        };

        // The queue is attached before the first write, so a fast reply is still seen, and it is
        // disposed before returning, whether a serial arrived or the attempts ran out.
        InputStreamQueue inputThreadFunnel = new InputStreamQueue(stream, new SmartFiberMessageParser());
        inputThreadFunnel.DeviceMessageReceived().AddHandler(deviceMessageReceivedHandler);

        // build "get serial number" message that is indicated by '\r', "SNO", '\r'
        byte[] getSerialNumberMsgBytes = null;
        try {
            // Only the message's data bytes are written to the stream; the message type is not
            // part of the bytes sent here.
            DeviceMessage getSerialNumberMsg = new DeviceMessage(SmartFiberMessageTypes.SerialNumber, "SNO".getBytes("UTF-8"));
            int len = getSerialNumberMsg.getData().length;

            // For the three bytes of "SNO" the frame is five bytes: CR, S, N, O, CR.
            getSerialNumberMsgBytes = new byte[len + 2];
            System.arraycopy(getSerialNumberMsg.getData(), 0, getSerialNumberMsgBytes, 1, len);
            getSerialNumberMsgBytes[0] = '\r'; //13 start delimiter
            getSerialNumberMsgBytes[len + 1] = '\r'; //13 end delimiter
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < MAX_GET_SERNO_ATTEMPTS; ++i)
        {
            stream.Write(getSerialNumberMsgBytes, 0, getSerialNumberMsgBytes.length);
            readWait.WaitOne(1000);
            // The Ref is checked rather than the wait result, so a reply that lands just after the
            // timeout is still picked up before the next write.
            if (serialNo.item != null)
                break;
        }
        inputThreadFunnel.Dispose();
        return serialNo;
    }
}
