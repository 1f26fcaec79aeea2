package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DataEventArgs;
import com.daldevex.fit.devices.DiscoveryBase;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.devices.bluetooth.BluetoothIOStream;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Presents each PowerChek as one PowerChekIOStream, whether it is reached over Bluetooth, USB HID
 * or both. Both transports share one item, keyed by the device serial number as a decimal string.
 * The item is removed only after both transports have gone.
 */
public class PowerChekIOStreamDiscovery extends DiscoveryBase<PowerChekIOStream>
{
	// Private members
	private final ILogger _Logger = FCMLog.getLogger(this);
	private IDiscoveryBase<BluetoothIOStream> _btStreamDisco;
	private IDiscoveryBase<HIDIOStream> _usbStreamDisco;
	/**
	 * Both maps are keyed by stream name (the BT address or HID path). Removal events carry only
	 * the stream, so these maps are the only way a removal finds its serial number.
	 */
	private Map<String, Integer> _btAddressToSerNoMap;
	private Map<String, Integer> _hidPathToSerNoMap;
	/**
	 * Each attempt waits up to 1000 ms, so a device that never answers holds up its arrival
	 * handling for about 3 seconds.
	 */
	private static final int MAX_GET_SERNO_ATTEMPTS = 3;
	
	/// <summary>  
	/// Class Constructor
	/// </summary>
	public PowerChekIOStreamDiscovery(IDiscoveryBase<BluetoothIOStream> btStreamDisco, IDiscoveryBase<HIDIOStream> usbStreamDisco)
	{
		_btStreamDisco = btStreamDisco;
		_usbStreamDisco = usbStreamDisco;
		
		_btAddressToSerNoMap = new HashMap<String, Integer>();
		_hidPathToSerNoMap = new HashMap<String, Integer>();
		
		// Process any existing USB devices
		for (HIDIOStream usbStream : usbStreamDisco.GetAvailableItems())
		{
			// Devices already present are queried here, inside the constructor, so construction
			// can block on the serial number requests.
			OnUSBStreamArrived(usbStream);
		}

		// Process any existing Bluetooth devices
		for (BluetoothIOStream btStream : btStreamDisco.GetAvailableItems())
		{
			OnBTStreamArrived(btStream);
		}
		
		// Setup discovery events
		_btStreamDisco.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<BluetoothIOStream>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<BluetoothIOStream> e)
			{
				OnBTStreamArrived(e.getItem());
			}} );

		_btStreamDisco.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<BluetoothIOStream>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<BluetoothIOStream> e)
			{
				OnBTStreamRemoved(e.getItem());
			}} );

		_usbStreamDisco.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<HIDIOStream>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<HIDIOStream> e)
			{
				OnUSBStreamArrived(e.getItem());
			}} );

		_usbStreamDisco.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<HIDIOStream>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<HIDIOStream> e)
			{
				OnUSBStreamRemoved(e.getItem());
			}} );
	}
	
	/// <summary>  
	/// Occurs when a bluetooth stream is found
	/// </summary>
	/// <param name="btStream">bluetooth device</param>
	private void OnBTStreamArrived(BluetoothIOStream btStream) {
	
		// We only care about PowerChek devices
		if (PowerChekDeviceHost.BLUETOOTH_IDS.contains(btStream.getBluetoothID()))
		{
			// The stream must be open because GetSerialNumber writes a request to it.
			if (!btStream.getIsOpen()) {
				btStream.Open();
			}
		
			// Get the serial number of the bluetooth device
			Ref<Integer> serNo = GetSerialNumber(btStream);
		
			// Map the BT address to the SerNo.  The removal event doesn't have the SerNo; only the address, so we need it for BT-specific lookups.
			if (serNo.item != null) {
				_btAddressToSerNoMap.put(btStream.getName(), serNo.item);
			
				// If a USB version of this exists, set the BT version, else just create a new PowerChekIOStream
				if (super.getItems().containsKey(String.valueOf(serNo.item))) {
					_Logger.Debug("*** Set BT stream in exising PowerChekIOStream. ***");
					super.getItems().get(String.valueOf(serNo.item)).setBTStream(btStream);
				} else {
					_Logger.Debug("*** Add new PowerChekIOStream with BT stream since no connections exist. ***");
					PowerChekIOStream pckStream = new PowerChekIOStream(btStream);
					pckStream.setSerialNumber(serNo.item);
					super.AddItem(pckStream);
				}
			}
		}
	}

	/// <summary>
	/// This occurs when a connected bluetooth device has been removed
	/// </summary>
	/// <param name="btStream">Bluetooth device</param>
	private void OnBTStreamRemoved(BluetoothIOStream btStream) {
		// We only care about PowerChek devices
		if (PowerChekDeviceHost.BLUETOOTH_IDS.contains(btStream.getBluetoothID()))
		{
			// Retrieve the serial number using the address
			String btAddress = btStream.getName();
		
			if (_btAddressToSerNoMap.containsKey(btAddress)) {
				// The entry is removed before the item is touched, so a repeated removal for the
				// same address does nothing.
				int serNo = _btAddressToSerNoMap.remove(btAddress);
			
				// Grab the associated streams and remove this one
				if (super.getItems().containsKey(String.valueOf(serNo))) {
					PowerChekIOStream pckStream = super.getItems().get(String.valueOf(serNo));
					pckStream.setBTStream(null);
				
					// If the USB version doesn't exist either, remove the device
					if (pckStream.getUSBStream() == null) {
						_Logger.Debug("*** Lost BT and already no USB, so device is really gone. ***");
						super.RemoveItem(pckStream);
					} else {
						_Logger.Debug("*** Lost BT but still have USB, so hang onto device. ***");
					}
				}
			}
		}
	}

	/// <summary>  
	/// A USB device has arrived
	/// </summary>
	/// <param name="usbStream">USB stream</param>
	private void OnUSBStreamArrived(HIDIOStream usbStream) {
		// We only care about PowerChek devices
		if (PowerChekDeviceHost.HARDWARE_ID.equals(usbStream.getHardwareID()))
		{
			if (!usbStream.getIsOpen()) {
				usbStream.Open();
			}
		
			// Get the serial number of the USB stream
			Ref<Integer> serNo = GetSerialNumber(usbStream);
		
			// Map the USB address to the SerNo.  The removal event doesn't have the SerNo; only the address, so we need it for USB-specific lookups.
			if (serNo.item != null) {
				_hidPathToSerNoMap.put(usbStream.getName(), serNo.item);
			
				// If a BT version of this exists, set the USB version, else just create a new PowerChekIOStream
				if (super.getItems().containsKey(String.valueOf(serNo.item))) {
					_Logger.Debug("*** Set USB stream in exising PowerChekIOStream. ***");
					super.getItems().get(String.valueOf(serNo.item)).setUSBStream(usbStream);
				} else {
					_Logger.Debug("*** Add new PowerChekIOStream with USB stream since no connections exist. ***");
					PowerChekIOStream pckStream = new PowerChekIOStream(usbStream);
					pckStream.setSerialNumber(serNo.item);
					super.AddItem(pckStream);
				}
			}
		}
	}
	
	/// <summary> 
	/// This is called when a device has been removed
	/// </summary>
	/// <param name="usbStream">USB stream</param>
	private void OnUSBStreamRemoved(HIDIOStream usbStream) {
		// We only care about PowerChek devices
		if (PowerChekDeviceHost.HARDWARE_ID.equals(usbStream.getHardwareID()))
		{
			// Retrieve the serial number using the address
			String hidPath = usbStream.getName();
		
			if (_hidPathToSerNoMap.containsKey(hidPath)) {
				int serNo = _hidPathToSerNoMap.remove(hidPath);
			
				// Grab the associated streams and remove this one
				if (super.getItems().containsKey(String.valueOf(serNo))) {
					PowerChekIOStream pckStream = super.getItems().get(String.valueOf(serNo));
					pckStream.setUSBStream(null);
				
					// If the BT version doesn't exist either, remove the device
					if (pckStream.getBTStream() == null) {
						_Logger.Debug("*** Lost USB and already no BT, so device is really gone. ***");
						super.RemoveItem(pckStream);
					} else {
						_Logger.Debug("*** Lost USB but still have BT, so hang onto device. ***");
					}
				}
			}
		}
	}

	/// <summary>  
	/// Gets the Serial Number of the device
	/// </summary>
	/// <param name="stream">device stream</param>
	/// <returns>Serial Number</returns>
	private static Ref<Integer> GetSerialNumber(IDeviceIOStream stream) {

		// Ref lets the anonymous handler hand back the result; null means no valid reply came.
		final Ref<Integer> serialNo = new Ref<Integer>(null);
	
		final ManualResetEvent readWait = new ManualResetEvent(false);
		
		final IEventHandlerT<DataEventArgs> stream_DataRead = new IEventHandlerT<DataEventArgs>() {
			@Override
			public void Invoke(Object sender, DataEventArgs e) 
			{
				// Ensure the message is for us
				if (e.getBytes().length >= 6 && e.getBytes()[0] == PowerChekMessageIDs.GetPCBASerialNumber_Resp) {
					serialNo.item = OPMMessageUtils.ReadInt32(e.getBytes(), 2);
					readWait.Set();
				}
			}};
	
		// Wire up an event handler to handle retrieving the serial number
		stream.DataRead().AddHandler(stream_DataRead);
		// An 8-byte request: the command ID first, the other bytes left zero.
		byte[] getSerialNumberMsg = new byte[8];
		getSerialNumberMsg[0] = PowerChekMessageIDs.GetPCBASerialNumber;

		for (int ii=0; ii < MAX_GET_SERNO_ATTEMPTS; ii++) {
			// Get serial number and wait for it
			stream.Write(getSerialNumberMsg, 0, getSerialNumberMsg.length);
			// The WaitOne result is not used; a non-null serial is the only success test.
			readWait.WaitOne(1000);
		
			if (serialNo.item != null) {
				break;
			}
		}

		// Disconnect the event handler now that the attempts are done
		stream.DataRead().RemoveHandler(stream_DataRead);
		return serialNo;
	}


}
