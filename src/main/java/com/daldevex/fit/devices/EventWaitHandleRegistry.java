package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventWaitHandle;

import java.util.HashMap;

public class EventWaitHandleRegistry {
	/**
	 * Keyed by hashCode, so adding the same handle twice stores it once.
	 */
	private HashMap<Integer, EventWaitHandle> _waitHandles;
	private Object _lock;

	public EventWaitHandleRegistry() {
		_waitHandles = new HashMap<Integer, EventWaitHandle>();
		_lock = new Object();
	}

	public void Set() {
		// Must use temp array since it is possible to be called as a result of the
		// set and register/unregister can be called on the same thread while the
		// _waitHandles is being enumerated.
		EventWaitHandle[] handles;

		synchronized (_lock) {
			// With nothing registered, returns without touching any handle.
			if (_waitHandles.size() == 0) {
				return;
			}

			handles = _waitHandles.values().toArray(new EventWaitHandle[_waitHandles.values().size()]);
		}

		for (EventWaitHandle h : handles) {
			h.Set();
		}
	}

	public void Add(EventWaitHandle h) {
		// Null is rejected rather than stored, so Set never meets a null handle.
		if (h == null)
			throw new NullPointerException();

		synchronized (_lock) {
			if (!_waitHandles.containsKey(h.hashCode()))
				_waitHandles.put(h.hashCode(), h);
		}
	}

	public void Remove(EventWaitHandle h) {
		if (h == null)
			throw new NullPointerException();

		synchronized (_lock) {
			_waitHandles.remove(h.hashCode());
		}
	}
}
