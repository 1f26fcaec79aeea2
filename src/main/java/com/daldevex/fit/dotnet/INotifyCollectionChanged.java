package com.daldevex.fit.dotnet;

/**
 * Implementers expose a single event for adds, removes, replaces and clears.
 */
public interface INotifyCollectionChanged<T> {

    /**
     * Raised when the collection is changed (i.e., items modified, added, or removed).
     *
     * @return The event for notifying that the collection has changed.
     */
    public ICollectionChangedEvent<T> CollectionChanged();
}
