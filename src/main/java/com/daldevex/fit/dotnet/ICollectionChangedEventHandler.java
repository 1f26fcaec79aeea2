/*
 * Delegate called with the change action, the old and new items, and a position.
 */
package com.daldevex.fit.dotnet;

public interface ICollectionChangedEventHandler<T> extends IDelegate {

	public void Invoke(CollectionChangedAction e, T oldItem, T newItem, int index);
}
