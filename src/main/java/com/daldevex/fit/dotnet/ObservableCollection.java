package com.daldevex.fit.dotnet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class simulates the behavior of an ArrayList and also implements the
 * INotifyPropertyChanged and INotifyCollectionChanged interfaces.
 *
 * This class uses the same data structure as ArrayList since it provides a
 * lookup by index and the enumerator enumerates the elements in the same order
 * they would have been added to the collection.
 *
 */
public class ObservableCollection<T> extends ArrayList<T> implements INotifyPropertyChanged, INotifyCollectionChanged<T> {

    private static final long serialVersionUID = 8869733116360475818L;

    /**
     * This is the property name reported through PropertyChanged whenever the size changes.
     */
    public static final String Count = "Count";
    private CollectionChangedEvent<T> _collectionChangedEvent = new CollectionChangedEvent<T>();
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();

    // object to lock on for synchronizing changes to the collection
    private Object _lock = new Object();

    /**
     * Creates an instance of an ObservableCollection that will provide
     * notifications through the INotifyCollectionChanged and
     * INotifyPropertyChanged interfaces when items in the collection are
     * added, removed or changed.
     */
    public ObservableCollection() {

    }

    /**
     * Items go through add one at a time. No handler can be registered yet during construction, so
     * the events those calls raise reach no one.
     */
    public ObservableCollection(Iterable<T> items) {
        for (T item : items) {
            add(item);
        }
    }

    @Override
    public ICollectionChangedEvent<T> CollectionChanged() {
        return _collectionChangedEvent;
    }

    public int getCount() {
        return size();
    }

    @Override
    public boolean add(T item) {
        int oldVal;
        boolean b = false;
        int newVal;
        // The lock covers only the mutation. Events are raised after the lock is released, on the
        // calling thread.
        synchronized (_lock) {
            oldVal = this.size();
            b = super.add(item);
            newVal = this.size();
        }

        // Comparing sizes rather than b decides whether events fire.
        if (oldVal != newVal) {
            // The reported index is the last position, which is size minus one.
            _collectionChangedEvent.Invoke(CollectionChangedAction.Add, null, item, newVal - 1);
            _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(Count));
        }

        return b;
    }

    @Override
    public void add(int index, T item) {
        int oldVal = size();
        synchronized (_lock) {
            super.add(index, item);
        }
        int newVal = this.size();

        if (oldVal != newVal) {
            _collectionChangedEvent.Invoke(CollectionChangedAction.Add, null, item, index);
            _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(Count));
        }
    }

    @Override
    public T remove(int index) {
        int oldVal = this.size();

        // This explicit check puts the current size into the exception message.
        if ((index < 0) || (index >= oldVal)) {
            throw new IndexOutOfBoundsException("Expected between 0 and " + oldVal + " but received " + index);
        }

        T item = null;
        synchronized (_lock) {
            item = super.remove(index);
        }

        int newVal = this.size();

        if (oldVal != newVal) {
            _collectionChangedEvent.Invoke(CollectionChangedAction.Remove, item, null, index);
            _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(Count));
        }

        return item;
    }

    @Override
    public boolean remove(Object item) {
        boolean b = false;
        synchronized (_lock) {
            int index = super.indexOf(item);
            if (index >= 0) {
                b = true;
                // remove(int) re-enters the reentrant lock, so its events fire while the lock is
                // still held.
                remove(index);
            }
        }
        return b;
    }

    @Override
    public T set(int index, T item) {
        T oldItem = null;
        synchronized (_lock) {
            oldItem = super.set(index, item);
        }

        // Replace is raised even when the new item equals the old one. Count is not raised,
        // because the size does not change.
        _collectionChangedEvent.Invoke(CollectionChangedAction.Replace, oldItem, item, index);
        return oldItem;
    }

    @Override
    public void clear() {
        int oldVal = size();
        synchronized (_lock) {
            super.clear();
        }
        int newVal = size();

        if (oldVal != newVal) {
            // Handlers get index 0 and no items, so the cleared contents are not reported.
            _collectionChangedEvent.Invoke(CollectionChangedAction.Clear, null, null, 0);
            _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(Count));
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        boolean b = false;
        // Each element goes through add, so Add and Count events fire per item. The method returns
        // true for any non-empty input.
        synchronized (_lock)
        {
            for (T item : items) {
                b = true;
                add(item);
            }
        }
        return b;
    }

    @Override
    public boolean removeAll(Collection<?> items) {
        boolean result = false;
        synchronized (_lock)
        {
            // The index tracks the position in the list as it shrinks. Example: removing A and C
            // from [A,B,C] reports indices 0 and 1.
            int index = 0;
            while (index < size()) {
                if (items.contains(get(index))) {
                    // remove(int) raises the Remove and Count events.
                    remove(index);
                    result = true;
                } else {
                    index++;
                }
            }
        }

        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> items) {
        synchronized (_lock)
        {
            Object[] array = items.toArray();
            // Inserting in reverse at one fixed index preserves the input order. Example: [X,Y]
            // inserted at 1 into [A,B] gives [A,X,Y,B], and each Add event reports index 1.
            for (int i = array.length - 1; i >= 0; i--) {
                // casting it to <T> is safe because it extends <T>, but the
                // compiler can't be sure, so it gives us a warning.
                @SuppressWarnings("unchecked")
                T comp = (T) array[i];
                add(index, comp);
            }
            return array.length > 0;
        }
    }

    @Override
    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChangedEvent;
    }

    public T First() {
        // Null is returned both for an empty list and for a null first element.
        return size() > 0? get(0): null;
    }

    public <U> Collection<U> OfType(Class<U> type) {
        synchronized (_lock)
        {
            ArrayList<U> collection = new ArrayList<U>();
            for (T t : this) {
                // Null elements are skipped, and instances of subclasses of type are included.
                if (t != null && type.isAssignableFrom(t.getClass())) {
                    collection.add((U)t);
                }
            }

            return collection;
        }
    }
}
