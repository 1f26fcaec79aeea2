package com.daldevex.fit.usbpowermeter;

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
 * Wraps each OPM IO stream in a device interface, keyed by stream name. A resurrection candidate
 * keeps its interface across a disconnect and is reconnected when a stream of the same name
 * reappears.
 */
public class OPMDevInterfaceDiscovery extends DeviceInterfaceDiscoveryBase<IOPMDeviceInterface>
{
	private final ILogger _Logger = FCMLog.getLogger(this);

	/**
	 * HashSet of the names of the IO Streams that the SmartClassFiber device is 
	 * able to connect through when powered on.  So whenever an event arrives for a disconnect 
	 * event from an IO Stream for any of the items listed in this hash set,  don't pass the disconnect 
	 * event from this discovery forward.
	 */
	private Set<String> _resurrectionCandidates = new HashSet<String>();
	private Set<String> _actuallyRemovedResCandidates = new HashSet<String>();

	private IDiscoveryBase<OPMIOStream> _opmStreamDisco;

	public OPMDevInterfaceDiscovery(OPMIOStreamDiscovery opmStreamDisco)
	{
		_Logger.Debug("Creating OPMDevInterfaceDiscovery...");

		_opmStreamDisco = opmStreamDisco;

		// Check for devices already available
		for (OPMIOStream serStream : _opmStreamDisco.GetAvailableItems())
		{
			OnItemArrived(serStream);
		}

		
		_opmStreamDisco.ItemArrived().AddHandler(new IEventHandlerT<DiscoveryEventArgs<OPMIOStream>>() {
			public void Invoke(Object sender, DiscoveryEventArgs<OPMIOStream> e)
			{
				OnItemArrived(e.getItem());
			}
		});
		_opmStreamDisco.ItemRemoved().AddHandler(new IEventHandlerT<DiscoveryEventArgs<OPMIOStream>>() {
			public void Invoke(Object sender, DiscoveryEventArgs<OPMIOStream> e)
			{
				OnItemRemoved(e.getItem());
			}
		});
	}

	/***************************************************************************/
	/* OnItemArrived()
	/***************************************************************************/
	private void OnItemArrived(OPMIOStream stream)
	{
		// A name that is not a candidate always gets a new interface.
		if (!_resurrectionCandidates.contains(stream.getName())) {
			
			// stream not previously available. add it
			super.AddDevice(new OPMDeviceInterfaceBase(stream));
		
		} else {
		
			IOPMDeviceInterface devInterface = super.getItems().get(stream.getName());
			// A candidate name with no existing interface is ignored.
			if (devInterface == null) {
				return;
			}
			
			devInterface.Reconnect(stream);
			_resurrectionCandidates.remove(stream.getName());
			_actuallyRemovedResCandidates.remove(stream.getName());
		}
	}

	/***************************************************************************/
	/* OnItemRemoved()
	/***************************************************************************/
	private void OnItemRemoved(OPMIOStream stream)
	{
		IOPMDeviceInterface devInterface = super.getItems().get(stream.getName());
		// Disconnected in both cases. A candidate stays in the items map so OnItemArrived can
		// reconnect the same interface.
		devInterface.Disconnect();
		
		if (!_resurrectionCandidates.contains(stream.getName())) {
			super.RemoveDevice(devInterface);
		} else {
			_actuallyRemovedResCandidates.add(stream.getName());
		}
	
		
	}
	/***************************************************************************/
	/* Dispose()
	/***************************************************************************/
	public void Dispose()
	{
		// Items that implement IDisposable are disposed before the map is cleared.
		for (String key : super.getItems().keySet() )
		{
			if (super.getItems().get(key) instanceof IDisposable)
			{
				((IDisposable)super.getItems().get(key)).Dispose();
			}
		}
		super.getItems().clear();
		((OPMIOStreamDiscovery)_opmStreamDisco).Dispose();
	}





}
