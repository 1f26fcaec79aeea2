/*
 * Merges the devices of several inner discoveries into this discovery's own list. Add copies an
 * inner discovery's current devices in through AddDevice and subscribes to its arrival and removal
 * events so later changes follow; Remove detaches those handlers and withdraws its devices;
 * Dispose detaches from and disposes every inner discovery. Both sparse arrays are keyed by a hash
 * of the discovery and its type token and are changed only under _lock.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.IDelegate;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnetcommons.Utils;

import java.util.Arrays;
import java.util.List;

public class DeviceInterfaceDiscoveryAggregator<T extends IDeviceInterface> extends DeviceInterfaceDiscoveryBase<T> implements
		IDeviceInterfaceDiscoveryAggregator<T> {
	private android.util.SparseArray<Object> _innerDiscoveries;
	private android.util.SparseArray<Object> _eventHandlers;
	private Object _lock;

	@SuppressWarnings("unchecked")
	public <U extends T> void Add(IDeviceInterfaceDiscovery<U> discovery, Class<U> genericType) {
		// The aggregator itself is never accepted as one of its own inner discoveries.
		if (discovery != this) {
			synchronized (_lock) {
				int hash = ComputeHash(discovery, genericType);

				// A pair whose hash is already stored is skipped, so repeated Add calls attach no
				// second set of handlers.
				if (_innerDiscoveries.get(hash) == null) {
					_innerDiscoveries.put(hash, discovery);

					Iterable<U> devices = discovery.GetAvailableDevices();

					// A discovery that returns null stays in _innerDiscoveries but gets no
					// handlers and no entry in _eventHandlers.
					if (devices != null) {
						for (U devInt : discovery.GetAvailableDevices())
							AddDevice((T)devInt);

						IDelegate addHandler = discovery.DeviceArrived().AddHandler(new IEventHandlerT<DeviceDiscoveryEventArgs<U>>() {

							@Override
							public void Invoke(Object sender, DeviceDiscoveryEventArgs<U> e) {
								AddDevice((T)e.getDeviceInterface());
							}
						});

						IDelegate remHandler = discovery.DeviceRemoved().AddHandler(new IEventHandlerT<DeviceDiscoveryEventArgs<U>>() {

							@Override
							public void Invoke(Object sender, DeviceDiscoveryEventArgs<U> e) {
								RemoveDevice((T)e.getDeviceInterface());
							}
						});

						// Both handler tokens are kept so Remove and Dispose can detach them
						// later.
						_eventHandlers.put(hash, Arrays.asList(addHandler, remHandler));
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <U extends T> void Remove(IDeviceInterfaceDiscovery<U> discovery, Class<U> genericType) {
		if (discovery != this) {
			synchronized (_lock) {
				int hash = ComputeHash(discovery, genericType);

				if (_innerDiscoveries.get(hash) != null) {
					_innerDiscoveries.remove(hash);

					// Handlers are detached first, so the discovery's later events no longer reach
					// this aggregator while its devices are withdrawn.
					DetachHandlers(discovery, (List<?>) _eventHandlers.get(hash));
					_eventHandlers.remove(hash);

					Iterable<U> devices = discovery.GetAvailableDevices();

					if (devices != null) {
						// RemoveDevice raises DeviceRemoved only for devices still known, so
						// devices already gone pass silently.
						for (U devInt : devices)
							RemoveDevice((T)devInt);
					}
				}
			}
		}
	}

	public DeviceInterfaceDiscoveryAggregator() {
		_innerDiscoveries = new android.util.SparseArray<Object>();
		_eventHandlers = new android.util.SparseArray<Object>();
		_lock = new Object();
	}

	private static int ComputeHash(IDeviceInterfaceDiscovery<?> discovery, Class<?> genericType) {
		// The key is the class hash XORed with the discovery's hash; a null discovery leaves just
		// the class hash.
		int hash = genericType.hashCode();

		if (discovery != null)
			hash ^= discovery.hashCode();

		return hash;
	}

	/**
	 * Removes the arrival and removal handlers that Add attached to a discovery; none were stored
	 * for a discovery that listed no devices when it was added.
	 */
	private static void DetachHandlers(IDeviceInterfaceDiscovery<?> discovery, List<?> handlers) {
		if (handlers != null) {
			for (Object h : handlers) {
				// Each token is offered to both events because the list does not record which
				// event it came from.
				discovery.DeviceArrived().RemoveHandler(h);
				discovery.DeviceRemoved().RemoveHandler(h);
			}
		}
	}

	/**
	 * Detaches from the inner discoveries and disposes those that implement IDisposable, then
	 * forgets them and clears the item-event subscribers.
	 */
	public void Dispose() {
		for (int i = 0; i < _innerDiscoveries.size(); i++) {
			// The handler list is looked up by the key at the same index, since both arrays use
			// the same keys.
			DetachHandlers((IDeviceInterfaceDiscovery<?>) _innerDiscoveries.valueAt(i),
					(List<?>) _eventHandlers.get(_innerDiscoveries.keyAt(i)));

			IDisposable innerDisco = Utils.as(_innerDiscoveries.valueAt(i), IDisposable.class);

			if (innerDisco != null)
				innerDisco.Dispose();
		}
		_innerDiscoveries.clear();
		_eventHandlers.clear();

		// Only the base item-event subscribers are cleared; subscribers to DeviceArrived and
		// DeviceRemoved stay attached.
		_itemArrivedEvent.clearHandlers();
		_itemRemovedEvent.clearHandlers();
	}
}
