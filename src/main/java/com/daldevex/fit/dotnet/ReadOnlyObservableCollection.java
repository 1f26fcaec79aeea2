/*
 * A List view over an ObservableCollection: each mutating method throws
 * UnsupportedOperationException, and each read passes through to the wrapped collection, so
 * changes made to that collection show up here at once. The constructor subscribes to the wrapped
 * collection's CollectionChanged and PropertyChanged events and re-raises each on this view's own
 * events, so listeners here are told of changes made through the original. Iterators, list
 * iterators and subLists are wrapped with Collections.unmodifiableList so that their remove, set
 * and add calls also throw.
 */
package com.daldevex.fit.dotnet;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ReadOnlyObservableCollection<T> implements List<T>, INotifyPropertyChanged, INotifyCollectionChanged<T> {

    private CollectionChangedEvent<T> _collectionChangedEvent = new CollectionChangedEvent<T>();
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    /**
     * A reference to the caller's collection, not a copy; it stays the only source of this view's
     * contents.
     */
    private ObservableCollection<T> _items;

    public ReadOnlyObservableCollection(ObservableCollection<T> items) {
        _items = items;

        // when the items change, invoke their events on ourselves
        items.CollectionChanged().AddHandler(new ICollectionChangedEventHandler<T>() {

            @Override
            public void Invoke(CollectionChangedAction action, T oldItem, T newItem, int index) {
                // Action, items and index pass through unchanged, so the index is a position in
                // the wrapped collection, which is also the position in this view.
                _collectionChangedEvent.Invoke(action, oldItem, newItem, index);
            }
        });

        items.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {

            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs e) {
                // The original sender, the wrapped collection, is kept, so handlers here see it
                // rather than this view as the sender.
                _propertyChangedEvent.Invoke(sender, e);
            }
        });
    }

    public int getCount() {
        return size();
    }

    @Override
    public ICollectionChangedEvent<T> CollectionChanged() {
        return _collectionChangedEvent;
    }

    @Override
    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChangedEvent;
    }


    @Override
    public boolean add(T object) {
        throw new UnsupportedOperationException("Collection is read-only");
    }

    @Override
    public void add(int location, T object) {
        throw new UnsupportedOperationException("Collection is read-only");
    }

    @Override
    public boolean addAll(Collection items) {
        throw new UnsupportedOperationException("Collection is read-only");
    }

    @Override
    public boolean addAll(int location, Collection items) {
        throw new UnsupportedOperationException("Collection is read-only");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Collection is read-only");
    }

    @Override
    public boolean contains(Object object) {
        return _items.contains(object);
    }

    @Override
    public boolean containsAll(Collection items) {
        return _items.containsAll(items);
    }

    @Override
    public T get(int location) {
        return _items.get(location);
    }

    @Override
    public int indexOf(Object object) {
        return _items.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return _items.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        // Iterating through an unmodifiable wrapper makes Iterator.remove throw instead of
        // changing the wrapped collection.
        return Collections.unmodifiableList(_items).iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return _items.lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        return Collections.unmodifiableList(_items).listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int location) {
        return Collections.unmodifiableList(_items).listIterator(location);
    }

    @Override
    public T remove(int location) {
        throw new UnsupportedOperationException("Collection is read-only");
    }

    @Override
    public boolean remove(Object object) {
        throw new UnsupportedOperationException("Collection is read-only");
    }

    @Override
    public boolean removeAll(Collection items) {
        throw new UnsupportedOperationException("Collection is read-only");
    }

    @Override
    public boolean retainAll(Collection items) {
        throw new UnsupportedOperationException("Collection is read-only");
    }

    @Override
    public T set(int location, T object) {
        throw new UnsupportedOperationException("Collection is read-only");
    }

    @Override
    public int size() {
        return _items.size();
    }

    @Override
    public List<T> subList(int start, int end) {
        // The sublist is a view backed by the wrapped collection, wrapped so that it cannot be
        // used to change it.
        return Collections.unmodifiableList(_items.subList(start, end));
    }

    @Override
    public Object[] toArray() {
        // Returns an array of the current elements; changing that array does not affect the
        // collection.
        return _items.toArray();
    }

    @Override
    public <U> U[] toArray(U[] array) {
        return _items.toArray(array);
    }
}
