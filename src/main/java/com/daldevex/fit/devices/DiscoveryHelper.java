package com.daldevex.fit.devices;

import java.util.HashMap;

/// <summary>
/// <para>Class: DiscoveryHelper</para>
/// <para>This class simply exposes the protected AddItem and RemoveItem methods for discoveries
/// that do not need custom handling to detect arrival and removal of objects.</para>
/// </summary>
/// <typeparam name="T">Specific subclass of IDiscoverable object to discover</typeparam>
public class DiscoveryHelper<T extends IDiscoverable> extends DiscoveryBase<T> {
	/**
	 * Public wrappers. The base still raises ItemArrived or ItemRemoved only when an item is
	 * actually added or removed.
	 */
	public boolean AddItem(T item) {
		return super.AddItem(item);
	}

	public boolean RemoveItem(T item) {
		return super.RemoveItem(item);
	}

	public HashMap<String, T> getItems() {
		return super.getItems();
	}
}
