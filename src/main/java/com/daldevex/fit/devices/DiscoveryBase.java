package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/// <summary>
/// <para>Class: DiscoveryBase</para>
/// <para>This class a base class for creating custom discovery and management
/// objects.</para>
/// </summary>
/// <typeparam name="T">Specific subclass of IDiscoverable object to discover.</typeparam>
public abstract class DiscoveryBase<T extends IDiscoverable> implements IDiscoveryBase<T> {
	/**
	 * Guards _items only. Events are raised after the lock is released, so handlers run without
	 * holding it.
	 */
	private Object _lock;

	protected EventHandlerTDelegate<DiscoveryEventArgs<T>> _itemArrivedEvent;
	protected EventHandlerTDelegate<DiscoveryEventArgs<T>> _itemRemovedEvent;

	private HashMap<String, T> _items;

	protected DiscoveryBase() {
		super();
		_lock = new Object();
		_itemArrivedEvent = new EventHandlerTDelegate<DiscoveryEventArgs<T>>();
		_itemRemovedEvent = new EventHandlerTDelegate<DiscoveryEventArgs<T>>();
		_items = new HashMap<String,T>();
	}

	/**
	 * Returns the live map. Changes made through it bypass the lock and raise no events.
	 */
	protected HashMap<String, T> getItems() {
		return _items;
	}

	protected boolean AddItem(T item) {
		return AddItem(item, null);
	}

	/**
	 * Keys must be unique: a second item under an existing key is rejected and no event is raised.
	 * With a null name, a null item throws when getName is called.
	 */
	protected boolean AddItem(T item, String name) {
		// if a name was specified, use the specified name, otherwise use the name of
		// IDiscoverable
		String key = (name == null) ? item.getName() : name;

		boolean added = false;
		synchronized (_lock) {
			if (!_items.containsKey(key)) {
				_items.put(key, item);
				added = true;
			}
		}

		if(added) {
			_itemArrivedEvent.Invoke(this, NewDiscoveryEventArgs(item, DiscoveryEventType.ItemArrived));
		}

		return added;
	}

	protected boolean RemoveItem(T item) {
		// The key is always item.getName(), so an item added under a different explicit name is
		// not found here.
		String key = item.getName();

		boolean removed = false;
		synchronized(_lock)
		{
			if (_items.containsKey(key))
			{
				_items.remove(key);
				removed = true;
			}
		}

		if(removed) {
			_itemRemovedEvent.Invoke(this, NewDiscoveryEventArgs(item, DiscoveryEventType.ItemRemoved));
		}

		return removed;
	}

	/// <summary>
	/// Override this method in child class to create DiscoveryEventArgs of some special type (e.g. DeviceDiscoveryEventArgs).
	/// </summary>
	/// <param name="item">Item of the event</param>
	/// <param name="eventType">Type of the event</param>	
	/// <returns>The event arguments</returns>
	protected DiscoveryEventArgs<T> NewDiscoveryEventArgs(T item, DiscoveryEventType eventType)
	{
		return new DiscoveryEventArgs<T>(item, eventType);
	}

	/// <summary>
	/// Called before items are listed from a call to GetAvailableItems.  This gives a chance to modify the 
	/// items collection, if necessary.
	/// </summary>
	protected void PreviewGetAvailableItems() {}

	/// <summary>
	/// Returns all discovered devices.
	/// </summary>
	/// <returns>Returns all discovered devices.</returns>
	public Iterable<T> GetAvailableItems()
	{
		// Runs before the snapshot is taken, so any changes it makes appear in the result.
		PreviewGetAvailableItems();

		// copy under the lock so the returned snapshot is not affected by later changes
		List<T> coll;
	    synchronized (_lock)
	    {
	    	coll = new ArrayList<T>(_items.values());
	    }
	    
	    // The caller gets a read-only copy. Its order follows HashMap iteration and is not stable.
	    return Collections.unmodifiableCollection(coll);
	}
	
	/// <summary>
	/// Triggered when new item has been detected.
	/// </summary>
	public IEventHandlerTEvent<DiscoveryEventArgs<T>> ItemArrived() {
		return _itemArrivedEvent;
	}

	/// <summary>
	/// Triggered when item has been removed.
	/// </summary>
	public IEventHandlerTEvent<DiscoveryEventArgs<T>> ItemRemoved() {
		return _itemRemovedEvent;
	}
}
