package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.DiscoveryBase;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.devices.InputStreamQueue;
import com.daldevex.fit.devices.network.NetworkIOStream;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.pacu.PacuModule;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This creates, removes or modifies pacu stream adapters based 
 * on whether we have a network connection to a pacu, a usb 
 * connection and whether both are present.
 *
 */
public class PacuIOStreamDiscovery extends DiscoveryBase<PacuIOStream> {

	private final ILogger _Logger = FCMLog.getLogger(this);
	private IDiscoveryBase<NetworkIOStream> _netStreamDisco;
	private IDiscoveryBase<SerialStream> _usbStreamDisco;
	
	// Maps the network stream name to pacu serial number so that disconnected
	// links can reclassify their pacues.
	private Map<String, String> _addressToSerNoMap;
	// Maps the USB port name to pacu serial number so that disconnected
	// links can reclassify their pacues.
	private Map<String, String> _portNameToSerNoMap;
	/**
	 * Number of times GetSerialNumber sends the request. Each attempt waits up to 1000 ms, so a
	 * silent stream holds the caller for about 3 seconds.
	 */
	private static final int MAX_GET_SERNO_ATTEMPTS = 3; 

	/**
	 * Streams that are already available are classified before the arrival and removal handlers
	 * are attached. Later streams come in through those handlers.
	 */
	public PacuIOStreamDiscovery(IDiscoveryBase<NetworkIOStream> netStreamDisco,
			IDiscoveryBase<SerialStream> usbStreamDisco) {
		_netStreamDisco = netStreamDisco;
		_usbStreamDisco = usbStreamDisco;

		_addressToSerNoMap = new HashMap<String, String>();
		_portNameToSerNoMap = new HashMap<String, String>();

		// Add any already present streams
		for (NetworkIOStream networkStream : netStreamDisco.GetAvailableItems())
			OnNetworkStreamArrived(networkStream);

		for (SerialStream usbStream : usbStreamDisco.GetAvailableItems())
			OnUSBStreamArrived(usbStream);

		_netStreamDisco.ItemArrived().AddHandler(
				new IEventHandlerT<DiscoveryEventArgs<NetworkIOStream>>() {
					@Override
					public void Invoke(Object sender,
							DiscoveryEventArgs<NetworkIOStream> e) {
						OnNetworkStreamArrived(e.getItem());
					}
				});
		_netStreamDisco.ItemRemoved().AddHandler(
				new IEventHandlerT<DiscoveryEventArgs<NetworkIOStream>>() {
					@Override
					public void Invoke(Object sender,
							DiscoveryEventArgs<NetworkIOStream> e) {
						OnNetworkStreamRemoved(e.getItem());
					}
				});
		_usbStreamDisco.ItemArrived().AddHandler(
				new IEventHandlerT<DiscoveryEventArgs<SerialStream>>() {
					@Override
					public void Invoke(Object sender,
							DiscoveryEventArgs<SerialStream> e) {
						OnUSBStreamArrived(e.getItem());
					}
				});
		_usbStreamDisco.ItemRemoved().AddHandler(
				new IEventHandlerT<DiscoveryEventArgs<SerialStream>>() {
					@Override
					public void Invoke(Object sender,
							DiscoveryEventArgs<SerialStream> e) {
						OnUSBStreamRemoved(e.getItem());
					}
				});
		
	}

	/**
	 * Blocks until a serial number is read or every attempt times out. Only streams flagged as
	 * pacu streams are handled. If no serial number is read, the stream gets no adapter and no
	 * mapping.
	 */
	private void OnNetworkStreamArrived(NetworkIOStream networkStream) {
		
		// If this is a new network stream retrieve the pacu serial number
		// and either create a new stream adapter or add this one to an existing one.
		if (networkStream.isPacuStream()) {
			
			// If the stream isn't open already we want to open it
			if (!networkStream.getIsOpen())
				networkStream.Open();
			Ref<String> serNo = GetSerialNumber(networkStream);
			if (serNo.item != null) {
				// The mapping is recorded first so that OnNetworkStreamRemoved can find the
				// adapter from the stream name alone.
				_addressToSerNoMap.put(networkStream.getName(), serNo.item);
				// Adapters are keyed by serial number. A network link and a USB link to the same
				// pacu therefore end up in one PacuIOStream.
				if (super.getItems().containsKey(String.valueOf(serNo.item))) {
					_Logger.Debug("*** Set Network stream in exising PacuIOStream. ***");
					(super.getItems().get(String.valueOf(serNo.item))).setNetStream(networkStream);
				} else {
					_Logger.Debug("*** Add new PacuIOStream with Network stream since no connections exist. ***");
					PacuIOStream pacuStream = new PacuIOStream(networkStream);
					pacuStream.setSerialNumber(serNo.item);
					pacuStream.setDiscoverer(this);
					super.AddItem(pacuStream);
				}		
			}
		}
	}

	/**
	 * An adapter is removed only when neither link remains. Streams that never got a serial number
	 * are not in the map and are ignored here.
	 */
	private void OnNetworkStreamRemoved(NetworkIOStream networkStream) {
		// If this is a removed network stream remove it from te relevant
		// stream adapter. If that leaves the adapter without any streams
		// then the adapter is removed from the list.
		if (networkStream.isPacuStream()) {
			String address = networkStream.getName();
			if (_addressToSerNoMap.containsKey(address)) {
				// Dropping the mapping here means a second removal of the same name does nothing.
				String serNo = _addressToSerNoMap.remove(address);
				if (super.getItems().containsKey(String.valueOf(serNo))) {
					PacuIOStream pacuStream = super.getItems().get(String.valueOf(serNo));
					pacuStream.setNetStream(null);
					if (pacuStream.getUSBStream() == null) {
						_Logger.Debug("*** Lost Wifi and already no USB, so device is really gone. ***");
						super.RemoveItem(pacuStream);
					} else {
						_Logger.Debug("*** Lost Wifi but still have USB, so hang onto device. ***");
					}
					
				}
			}
		}
	}

	// If this is a new USB stream then retrieve the pacu serial number
	// and either create a new stream adapter or add this one to an existing one.
	private void OnUSBStreamArrived(SerialStream usbStream) {
		// We have to check the hardware id to detect when a PACU is connected via usb
		if (PacuModule.HARDWARE_IDS.contains(usbStream.getHardwareID()) ) {
			// If the stream isn't open already we want to open it
			if (!usbStream.getIsOpen())
				usbStream.Open();
			// Same flow as the network case. Without a serial number the stream is neither mapped
			// nor adapted.
			Ref<String> serNo = GetSerialNumber(usbStream);
			if (serNo.item != null) {
				_portNameToSerNoMap.put(usbStream.getName(), serNo.item);
				if (super.getItems().containsKey(String.valueOf(serNo.item))) {
					_Logger.Debug("*** Set USB stream in existing PacuIOStream. ***");
					(super.getItems().get(String.valueOf(serNo.item))).setUSBStream(usbStream);
				} else {
					_Logger.Debug("*** Add new PacuIOStream with USB stream since no connections exist. ***");
					PacuIOStream pacuStream = new PacuIOStream(usbStream);
					pacuStream.setSerialNumber(serNo.item);
					pacuStream.setDiscoverer(this);
					super.AddItem(pacuStream);
				}		
			}
		}
	}

	// If this is a removed USB stream remove it from the 
	// relevant stream adapter. If that leaves the adapter without 
	// any streams then the adapter is removed from the list.
	private void OnUSBStreamRemoved(SerialStream usbStream) {
		// Only streams with a PACU hardware id are handled
		if (PacuModule.HARDWARE_IDS.contains(usbStream.getHardwareID()) ) {
			String portName = usbStream.getName();
			if (_portNameToSerNoMap.containsKey(portName)) {
				String serNo = _portNameToSerNoMap.remove(portName);
				if (super.getItems().containsKey(String.valueOf(serNo))) {
					PacuIOStream pacuStream = super.getItems().get(String.valueOf(serNo));
					pacuStream.setUSBStream(null);
					if (pacuStream.getNetStream() == null) {
						_Logger.Debug("*** Lost USB and already no BT, so device is really gone. ***");
						super.RemoveItem(pacuStream);
					} else {
						_Logger.Debug("*** Lost USB but still have BT, so hang onto device. ***");
					}					
				}
			}
		}
	}
	
	/**
	 * Sends "SNO" framed in carriage returns and waits for a reply whose first field is SNO. The
	 * stream must already be open. The returned Ref's item stays null if no reply arrives within
	 * all attempts.
	 */
	private static Ref<String> GetSerialNumber(final IDeviceIOStream stream)
    {
        final Ref<String> serialNo = new Ref<String>(null);
        final ManualResetEvent readWait = new ManualResetEvent(false);
        //Receiver
        final IEventHandlerT<DeviceMessageEventArgs> deviceMessageReceivedHandler = new IEventHandlerT<DeviceMessageEventArgs>() {
			@Override
			public void Invoke(Object sender, DeviceMessageEventArgs e) {
				String response = null;
				try {
					response = new String( e.getMessage().getData(), "US-ASCII" );
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				if ( response != null )
                {
                    // Splits on runs of whitespace into at most 7 fields. The serial number is the
                    // third field; for example, the reply "SNO A 123" yields "123".
                    String[] args = response.split("\\s+", 7);
                    // Any other message that arrives during the wait is ignored.
                    if (args[0].equalsIgnoreCase("SNO")) {
                        serialNo.item = args[2];
                        // Releases the waiting loop before its 1000 ms timeout.
                        readWait.Set();
                    }
                }
			}
		};

        // A temporary queue parses incoming bytes into messages only while the request is in
        // progress.
        final InputStreamQueue inputThreadFunnel =
        		new InputStreamQueue(stream, new SmartFiberMessageParser());
        inputThreadFunnel.DeviceMessageReceived().AddHandler(deviceMessageReceivedHandler);
  
        byte[] getSerialNumberMsgBytes = null;
		try {
			DeviceMessage getSerialNumberMsg = new DeviceMessage(
					SmartFiberMessageTypes.SerialNumber,
					"SNO".getBytes("UTF-8"));
			int len = getSerialNumberMsg.getData().length;
			// Frame is CR + payload + CR. The 3-byte "SNO" payload gives a 5-byte array.
			getSerialNumberMsgBytes = new byte[len + 2];
			System.arraycopy(getSerialNumberMsg.getData(), 0,
					getSerialNumberMsgBytes, 1, len);
			getSerialNumberMsgBytes[0] = 0x0D;
			getSerialNumberMsgBytes[len + 1] = 0x0D;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // Each attempt resends the request and waits up to 1000 ms. The loop stops as soon as the
        // handler has stored a serial number.
        for (int i = 0; i < MAX_GET_SERNO_ATTEMPTS; i++)
        {
            // Send the request to the pacu
	    	stream.Write(getSerialNumberMsgBytes, 0, 3);
            // Try to get the serial number
            readWait.WaitOne(1000);
            
            // If we got the response, then no need to try more...
            if (serialNo.item != null)
                break;
        }
        // Disposed whether or not a reply arrived, so the queue does not keep reading the stream
        // after the lookup.
        inputThreadFunnel.Dispose();
        return serialNo;
    
    }
}
