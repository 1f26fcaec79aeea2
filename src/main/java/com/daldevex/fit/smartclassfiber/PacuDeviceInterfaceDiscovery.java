package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceInterfaceDiscoveryBase;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Turns PacuIOStream discovery into PacuDeviceInterface items. Items are keyed by stream name.
 */
public class PacuDeviceInterfaceDiscovery extends DeviceInterfaceDiscoveryBase<IPacuDeviceInterface> {
	private final ILogger _Logger = FCMLog.getLogger(this);

	private IDiscoveryBase<PacuIOStream> _pacuStreamDisco;

	// Keeps track of PacuDeviceInterfaces that should not be removed from the device items on an ItemRemoved event from the
	// streamDiscovery.  Instead, they will need to explicitly have Reconnect called on them with a new pacustream on the next
	// ItemArrived event.
	private Set<String> _resurrectionCandidates = new HashSet<String>();
	/**
	 * Names of candidates whose stream went away while their interface was kept. The name is
	 * cleared when that interface reconnects.
	 */
	private Set<String> _actuallyRemovedResCandidates = new HashSet<String>();
	
	public PacuDeviceInterfaceDiscovery(PacuIOStreamDiscovery pacuStreamDisco) {

		_Logger.Debug("Creating PacuDevInterfaceDiscovery...");
		_pacuStreamDisco = pacuStreamDisco;

		// Streams that already exist are added first. Later arrivals and removals come through the
		// handlers below.
		for (Object item : _pacuStreamDisco.GetAvailableItems())
			OnItemArrived((PacuIOStream)item);
		
		// Handle the item arrived/removing
		_pacuStreamDisco.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<PacuIOStream>>() {
			public void Invoke(Object sender, DiscoveryEventArgs<PacuIOStream> e) {
				OnItemArrived(e.getItem());
			}
		});
		_pacuStreamDisco.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<PacuIOStream>>() {
			public void Invoke(Object sender, DiscoveryEventArgs<PacuIOStream> e) {
				OnItemRemoved(e.getItem());
			}
		});
	}
	
	/**
	 * An unknown name gets a new interface. A candidate whose interface is still listed is
	 * reconnected to the new stream and leaves both sets. A candidate not in the items is ignored
	 * and stays a candidate.
	 */
	private void OnItemArrived(final PacuIOStream stream) {
		// TODO analyze race conditions to see if this needs to be synchronized
		if (! _resurrectionCandidates.contains(stream.getName())) { 
			super.AddDevice(new PacuDeviceInterface(stream));
		} else
		{
			IPacuDeviceInterface devInterface = super.getItems().get(stream.getName());
			if (devInterface != null)
			{
				devInterface.Reconnect(stream);
				_resurrectionCandidates.remove(stream.getName());
				_actuallyRemovedResCandidates.remove(stream.getName());
			}
		}
	}

	/**
	 * Always disconnects. Non-candidates are removed from the items. Candidates stay listed so the
	 * next arrival can reconnect them.
	 */
	private void OnItemRemoved(final PacuIOStream stream) {
		IPacuDeviceInterface devInterface = super.getItems().get(stream.getName());
		devInterface.Disconnect();
		if (!_resurrectionCandidates.contains(stream.getName())) {
			super.RemoveDevice(devInterface);
		} else {
			_actuallyRemovedResCandidates.add(stream.getName());
		}
	}	

	/**
	 * Disposes every disposable item, then clears the map directly rather than through
	 * RemoveDevice.
	 */
	public void Dispose()
	{
		for(String key : super.getItems().keySet())
		{
			if(super.getItems().get(key) instanceof IDisposable )
				((IDisposable)super.getItems().get(key)).Dispose();
		}
		
		super.getItems().clear();
	}
}
