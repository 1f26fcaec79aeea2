package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DataEventArgs;
import com.daldevex.fit.devices.DiscoveryBase;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.devices.network.NetworkIOStream;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Presents each HID power meter as one OPMIOStream, whether it is reached on USB HID or through a
 * PACU USB port over Wi-Fi (OPMNetworkStream) or both. Both transports share one item, keyed by the
 * device serial number as a hex string. The item is removed only after both transports have gone.
 */
public class OPMIOStreamDiscovery extends DiscoveryBase<OPMIOStream> implements IDisposable
{
	// Private members
	private final ILogger _Logger = FCMLog.getLogger(this);
	private IDiscoveryBase<NetworkIOStream> _netStreamDisco;
	private IDiscoveryBase<HIDIOStream> _usbStreamDisco;
	/**
	 * Both maps are keyed by stream name (network address or HID path); removal events carry only
	 * the stream, so these maps are how a removal finds its serial number.
	 */
	private Map<String, String> _netAddressToSerNoMap;
	private Map<String, String> _hidPathToSerNoMap;
	/**
	 * Each attempt waits up to 1000 ms.
	 */
	private static final int MAX_GET_SERNO_ATTEMPTS = 3;

	private IEventHandlerT<DiscoveryEventArgs<NetworkIOStream>> _netArrivedHandler;
	private IEventHandlerT<DiscoveryEventArgs<NetworkIOStream>> _netRemovedHandler;
	private IEventHandlerT<DiscoveryEventArgs<HIDIOStream>> _usbArrivedHandler;
	private IEventHandlerT<DiscoveryEventArgs<HIDIOStream>> _usbRemovedHandler;

	/// <summary>
	/// Class Constructor
	/// </summary>
	public OPMIOStreamDiscovery(IDiscoveryBase<NetworkIOStream> netStreamDisco, IDiscoveryBase<HIDIOStream> usbStreamDisco)
	{
		_netStreamDisco = netStreamDisco;
		_usbStreamDisco = usbStreamDisco;

		_netAddressToSerNoMap = new HashMap<String, String>();
		_hidPathToSerNoMap = new HashMap<String, String>();

		// Process any existing USB devices
		for (HIDIOStream usbStream : usbStreamDisco.GetAvailableItems())
		{
			OnUSBStreamArrived(usbStream);
		}

		// Process any existing network devices
		for (NetworkIOStream netStream : netStreamDisco.GetAvailableItems())
		{
			OnNetStreamArrived(netStream);
		}

		// Setup discovery events
		_netArrivedHandler = new IEventHandlerT<DiscoveryEventArgs<NetworkIOStream>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<NetworkIOStream> e)
			{
				OnNetStreamArrived(e.getItem());
			}};
		_netRemovedHandler = new IEventHandlerT<DiscoveryEventArgs<NetworkIOStream>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<NetworkIOStream> e)
			{
				OnNetStreamRemoved(e.getItem());
			}};
		_usbArrivedHandler = new IEventHandlerT<DiscoveryEventArgs<HIDIOStream>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<HIDIOStream> e)
			{
				OnUSBStreamArrived(e.getItem());
			}};
		_usbRemovedHandler = new IEventHandlerT<DiscoveryEventArgs<HIDIOStream>>() {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<HIDIOStream> e)
			{
				OnUSBStreamRemoved(e.getItem());
			}};
		_netStreamDisco.ItemArrived().AddHandler(_netArrivedHandler);
		_netStreamDisco.ItemRemoved().AddHandler(_netRemovedHandler);
		_usbStreamDisco.ItemArrived().AddHandler(_usbArrivedHandler);
		_usbStreamDisco.ItemRemoved().AddHandler(_usbRemovedHandler);
	}

	/// <summary>
	/// A network stream has arrived; only OPM streams on a PACU USB port are ours.
	/// </summary>
	private void OnNetStreamArrived(NetworkIOStream netStream)
	{
		if (netStream instanceof OPMNetworkStream)
		{
			if (!netStream.getIsOpen()) {
				netStream.Open();
			}

			Ref<String> serNo = GetSerialNumber(netStream);

			if (serNo.item != null) {
				_netAddressToSerNoMap.put(netStream.getName(), serNo.item);

				// If a USB version of this exists, set the network leg, else create a new OPMIOStream
				if (super.getItems().containsKey(serNo.item)) {
					_Logger.Debug("*** Set network stream in existing OPMIOStream. ***");
					super.getItems().get(serNo.item).setNetStream(netStream);
				} else {
					_Logger.Debug("*** Add new OPMIOStream with network stream since no connections exist. ***");
					OPMIOStream opmStream = new OPMIOStream(netStream);
					opmStream.setSerialNumber(serNo.item);
					opmStream.setDiscoverer(this);
					super.AddItem(opmStream);
				}
			}
		}
	}

	/// <summary>
	/// A network stream has gone; the device goes only when its USB leg has gone too.
	/// </summary>
	private void OnNetStreamRemoved(NetworkIOStream netStream)
	{
		String serNo = _netAddressToSerNoMap.remove(netStream.getName());
		if (serNo != null && super.getItems().containsKey(serNo)) {
			OPMIOStream opmStream = super.getItems().get(serNo);
			opmStream.setNetStream(null);

			if (opmStream.getUSBStream() == null) {
				_Logger.Debug("*** Lost network and already no USB, so device is really gone. ***");
				super.RemoveItem(opmStream);
			} else {
				_Logger.Debug("*** Lost network but still have USB, so hang onto device. ***");
			}
		}
	}

	/// <summary>
	/// A USB device has arrived; only the OPM HID hardware ID is ours (not PowerChek nor its bootloader).
	/// </summary>
	private void OnUSBStreamArrived(HIDIOStream usbStream)
	{
		if (OPMDeviceHost.DEFAULT_HID_HARDWARE_ID.equals(usbStream.getHardwareID()))
		{
			if (!usbStream.getIsOpen()) {
				usbStream.Open();
			}

			Ref<String> serNo = GetSerialNumber(usbStream);

			if (serNo.item != null) {
				_hidPathToSerNoMap.put(usbStream.getName(), serNo.item);

				// If a network version of this exists, set the USB leg, else create a new OPMIOStream
				if (super.getItems().containsKey(serNo.item)) {
					_Logger.Debug("*** Set USB stream in existing OPMIOStream. ***");
					super.getItems().get(serNo.item).setUSBStream(usbStream);
				} else {
					_Logger.Debug("*** Add new OPMIOStream with USB stream since no connections exist. ***");
					OPMIOStream opmStream = new OPMIOStream(usbStream);
					opmStream.setSerialNumber(serNo.item);
					opmStream.setDiscoverer(this);
					super.AddItem(opmStream);
				}
			}
		}
	}

	/// <summary>
	/// A USB device has gone; the device goes only when its network leg has gone too.
	/// </summary>
	private void OnUSBStreamRemoved(HIDIOStream usbStream)
	{
		String serNo = _hidPathToSerNoMap.remove(usbStream.getName());
		if (serNo != null && super.getItems().containsKey(serNo)) {
			OPMIOStream opmStream = super.getItems().get(serNo);
			opmStream.setUSBStream(null);

			if (opmStream.getNetStream() == null) {
				_Logger.Debug("*** Lost USB and already no network, so device is really gone. ***");
				super.RemoveItem(opmStream);
			} else {
				_Logger.Debug("*** Lost USB but still have network, so hang onto device. ***");
			}
		}
	}

	/// <summary>
	/// Asks the meter for its 7-byte serial number (HID report 0x80) and returns it as hex text,
	/// or null when no reply came.
	/// </summary>
	private static Ref<String> GetSerialNumber(IDeviceIOStream stream)
	{
		final Ref<String> serialNo = new Ref<String>(null);
		final ManualResetEvent readWait = new ManualResetEvent(false);

		final IEventHandlerT<DataEventArgs> stream_DataRead = new IEventHandlerT<DataEventArgs>() {
			@Override
			public void Invoke(Object sender, DataEventArgs e)
			{
				// Reply: [0x80 s0..s6]
				byte[] data = e.getBytes();
				if (data.length > 7 && data[0] == HIDMessageIDs.GetSerialNumber_Resp) {
					byte[] serial = new byte[7];
					System.arraycopy(data, 1, serial, 0, 7);
					serialNo.item = OPMMessageUtils.byteArrayToHexString(serial);
					readWait.Set();
				}
			}};

		stream.DataRead().AddHandler(stream_DataRead);
		byte[] getSerialNumberMsg = new byte[] { HIDMessageIDs.GetSerialNumber };

		for (int ii = 0; ii < MAX_GET_SERNO_ATTEMPTS; ii++) {
			stream.Write(getSerialNumberMsg, 0, getSerialNumberMsg.length);
			readWait.WaitOne(1000);

			if (serialNo.item != null) {
				break;
			}
		}

		stream.DataRead().RemoveHandler(stream_DataRead);
		return serialNo;
	}

	/// <summary>
	/// Stops following the USB and network discoveries, which are shared with other discoveries.
	/// </summary>
	public void Dispose()
	{
		_netStreamDisco.ItemArrived().RemoveHandler(_netArrivedHandler);
		_netStreamDisco.ItemRemoved().RemoveHandler(_netRemovedHandler);
		_usbStreamDisco.ItemArrived().RemoveHandler(_usbArrivedHandler);
		_usbStreamDisco.ItemRemoved().RemoveHandler(_usbRemovedHandler);
		super.getItems().clear();
	}
}
