package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceInterfaceDiscoveryBase;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Listens for the arrival and removal of SCF streams
 * and creates or removes a device interface for each.
 * This discoverer immediately sends up a device interface
 * for every stream that is available.
 *
 */
public class DolphinDevInterfaceDiscovery extends
		DeviceInterfaceDiscoveryBase<DolphinDevInterface> {

	private static ILogger _Logger = FCMLog.getLogger("DolphinDevInterfaceDiscovery");
	/**
	 * Stream names whose device interface is kept when the stream is removed and reconnected when
	 * it returns, rather than being recreated.
	 */
	private Set<String> _resurrectionCandidates = new HashSet<String>();
	/**
	 * Resurrection candidates whose stream has been removed and has not yet arrived again.
	 */
	private Set<String> _actuallyRemovedResCandidates = new HashSet<String>();
	private IDiscoveryBase<SCFIOStream> _scfStreamDisco;
	private IEventHandlerT<DiscoveryEventArgs<SCFIOStream>> _arrivedHandler;
	private IEventHandlerT<DiscoveryEventArgs<SCFIOStream>> _removedHandler;

	public DolphinDevInterfaceDiscovery(IDiscoveryBase<SCFIOStream> scfStreamDisco)
	{
	    _scfStreamDisco = scfStreamDisco;

	    // Streams already available are handled before subscribing, so each gets an interface
	    // right away.
	    for (Object item : _scfStreamDisco.GetAvailableItems())
	        OnItemArrived((SCFIOStream)item);

	    _scfStreamDisco.ItemArrived().AddHandler(_arrivedHandler = new IEventHandlerT<DiscoveryEventArgs<SCFIOStream>>()
	        {
				@Override
				public void Invoke(Object sender, DiscoveryEventArgs<SCFIOStream> e) {
			        OnItemArrived(e.getItem());
				}
	        });
	    _scfStreamDisco.ItemRemoved().AddHandler(_removedHandler = new IEventHandlerT<DiscoveryEventArgs<SCFIOStream>>()
		        {
					@Override
					public void Invoke(Object sender, DiscoveryEventArgs<SCFIOStream> e) {
				        OnItemRemoved(e.getItem());
					}
		        });
	}

	// Adds a new device interface for the stream, or reconnects
	// the existing one if the stream is a resurrection candidate.
	private void OnItemArrived(SCFIOStream stream)
	{
		// Interfaces are keyed by stream name. Every arrival of a non-candidate creates a new
		// interface.
		if (! _resurrectionCandidates.contains(stream.getName())) {
	    	super.AddDevice(new DolphinDevInterface(stream));
		} else {
			DolphinDevInterface devInterface = super.getItems().get(stream.getName());
			// If no interface exists under a candidate's name, nothing is created and the name
			// stays a candidate.
			if (devInterface != null) {
				devInterface.Reconnect(stream);
				_resurrectionCandidates.remove(stream.getName());
				_actuallyRemovedResCandidates.remove(stream.getName());
			}
		}
	}

	private void OnItemRemoved(SCFIOStream stream)
	{
		DolphinDevInterface devInterface = super.getItems().get(stream.getName());
		// Every removal disconnects the interface. Only non-candidates also have their interface
		// removed.
		devInterface.Disconnect();
		if (! _resurrectionCandidates.contains(stream.getName())) {
			super.RemoveDevice(devInterface);
		} else {
			_actuallyRemovedResCandidates.add(stream.getName());
		}
	}
	
	/**
	 * Detaches the handlers attached in the constructor.
	 */
	@Override
	public void Dispose() {
		_scfStreamDisco.ItemArrived().RemoveHandler(_arrivedHandler);
		_scfStreamDisco.ItemRemoved().RemoveHandler(_removedHandler);
	}

}
