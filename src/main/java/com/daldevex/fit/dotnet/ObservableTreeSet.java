/*
 * A sorted set that raises a collection-changed event and a Count property-changed event when add,
 * remove or clear actually changes its contents. add and clear compare the size before and after
 * the TreeSet call, and remove checks membership first, so adding a duplicate or removing an
 * absent item raises nothing. addAll goes through add, so each newly added element raises its own
 * pair of events.
 */
package com.daldevex.fit.dotnet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

public class ObservableTreeSet<T> extends TreeSet<T> implements INotifyPropertyChanged, INotifyCollectionChanged<T> {

    private static final long serialVersionUID = 8869733116360475818L;

    /**
     * Property name sent in the PropertyChangedEventArgs raised on every size change.
     */
    public static final String Count = "Count";
    private CollectionChangedEvent<T> _collectionChangedEvent = new CollectionChangedEvent<T>();
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();

    @Override
    public ICollectionChangedEvent<T> CollectionChanged() {
        return _collectionChangedEvent;
    }

    public int getCount() {
        return size();
    }

    @Override
    public boolean add(T item) {
        int oldVal = this.size();
        boolean b = false;

        b = super.add(item);

        int newVal = this.size();

        // TreeSet ignores an element equal to one already present, so the size is unchanged and no
        // event fires.
        if (oldVal != newVal) {
            _collectionChangedEvent.Invoke(CollectionChangedAction.Add, null, item, super.size() - 1);
            _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(Count));
        }

        return b;
    }

    @Override
    public boolean remove(Object item) {
        boolean b = false;

        if (super.contains(item)) {
            b = true;
            // The head set holds every element below the item, so its size is the item's sorted
            // position; for {2, 5, 9}, removing 5 reports index 1.
            int index = super.headSet((T) item).size();
            super.remove(item);
            _collectionChangedEvent.Invoke(CollectionChangedAction.Remove, (T) item, null, index);
            _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(Count));
        }
        return b;
    }

    @Override
    public void clear() {
        int oldVal = size();
        super.clear();
        int newVal = size();

        if (oldVal != newVal) {
            _collectionChangedEvent.Invoke(CollectionChangedAction.Clear, null, null, 0);
            _propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs(Count));
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        boolean b = false;
        for (T item : items) {
            // b becomes true for any non-empty input, including one whose elements are all already
            // present.
            b = true;
            add(item);
        }
        return b;
    }

    @Override
    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChangedEvent;
    }

    public T First() {
        // Returns null on an empty set instead of letting first() throw NoSuchElementException.
        return size() > 0? this.first(): null;
    }

    /**
     * Collects, in sorted order, each non-null element whose runtime class is assignable to type;
     * the unchecked cast is guarded by that check, and the result is a new list.
     */
    public <U> Collection<U> OfType(Class<U> type) {
        ArrayList<U> collection = new ArrayList<U>();
        for (T t : this) {
            if (t != null && type.isAssignableFrom(t.getClass())) {
                collection.add((U)t);
            }
        }

        return collection;
    }
}
