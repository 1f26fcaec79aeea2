/*
 * Keeps elements only through weak references, so holding them here does not stop garbage
 * collection, and drops entries whose referents were collected. Every reference is registered with
 * a reference queue; add purges once the queue shows a cleared reference, while size, isEmpty and
 * toArray purge on each call. Lookups use equals against each live referent, and iterators walk a
 * snapshot of the reference list taken when iterator is called. A counter bumped by add and clear
 * lets iterators detect those changes.
 */
package com.daldevex.fit.dotnet;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class WeakCollection<T> implements Collection<T> {
    private int modCount = 0;
    private ArrayList<WeakReference<T>> _list = new ArrayList<WeakReference<T>>();
    private ReferenceQueue<T> _refQueue = new ReferenceQueue<T>();

    /**
     * Empties the queue, then scans from the end so that removing a cleared entry does not shift
     * indices not yet visited.
     */
    private void purge() {
        while (_refQueue.poll() != null) {
        }
        for (int i = _list.size() - 1; i >= 0; i--) {
            if (_list.get(i).get() == null)
                _list.remove(i);
        }
    }

    @Override
    public boolean add(T object) {
        if (object == null)
            throw new IllegalArgumentException("parameter cannot be null");

        modCount++;
        // One queued reference signals that something was collected; purge drains the rest and
        // drops every cleared entry.
        if (_refQueue.poll() != null)
            purge();
        _list.add(new WeakReference<T>(object, _refQueue));
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> arg0) {
        Iterator<? extends T> items = arg0.iterator();
        while (items.hasNext())
            add(items.next());

        // True whenever the argument is non-empty, since add never reports false.
        return arg0.size() > 0;
    }

    @Override
    public void clear() {
        modCount++;
        _list.clear();
    }

    @Override
    public boolean contains(Object object) {
        return indexOf(object) >= 0;
    }

    @Override
    public boolean containsAll(Collection<?> arg0) {
        Iterator<?> items = arg0.iterator();
        while (items.hasNext()) {
            if (!contains(items.next()))
                return false;
        }

        return true;
    }

    /**
     * A null argument matches a cleared entry that has not been purged yet, so contains(null) can
     * be true.
     */
    private int indexOf(Object o) {
        for (int i = 0; i < _list.size(); i++) {
            WeakReference<T> wr = _list.get(i);
            Object o1 = null;

            if (wr != null)
                o1 = wr.get();

            if (o == null && o1 == null)
                return i;
            else if (o != null && o.equals(o1))
                return i;
        }

        return -1;
    }

    @Override
    public boolean isEmpty() {
        purge();
        return _list.size() == 0;
    }

    @Override
    public Iterator<T> iterator() {
        // The snapshot holds the WeakReference objects and is not purged, so next can return null
        // for an element collected meanwhile.
        return new Itr(_list.toArray());

    }

    @Override
    public boolean remove(Object object) {
        // Only the first equal entry is removed.
        int idx = indexOf(object);
        if (idx >= 0) {
            _list.remove(idx);
            return true;
        }

        return false;
    }

    @Override
    public boolean removeAll(Collection<?> arg0) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> arg0) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        purge();
        return _list.size();
    }

    @Override
    public Object[] toArray() {
        purge();
        return _list.toArray();
    }

    @Override
    public <V> V[] toArray(V[] array) {
        purge();
        ArrayList<T> items = new ArrayList<T>();
        // Copies only live referents, skipping any collected after the purge above.
        for (WeakReference<T> wr : _list) {
            T item = wr.get();
            if (item != null)
                items.add(item);
        }
        return items.toArray(array);
    }
    
    private class Itr implements Iterator<T> {
        int cursor; // index of next element to return
        int lastRet = -1; // index of last element returned; -1 if no such
        /**
         * Captured at creation; next and remove throw ConcurrentModificationException once add or
         * clear has run since.
         */
        int expectedModCount = modCount;
        Object[] elementData;

        public Itr(Object[] elementData) {
            this.elementData = elementData;
        }

        public boolean hasNext() {
            // Bounded by the snapshot, since the live count can drift below the snapshot length.
            return cursor < elementData.length;
        }

        public T next() {
            checkForComodification();
            int i = cursor;
            if (i >= elementData.length) {
                throw new NoSuchElementException();
            }
            if (i >= elementData.length) {
                throw new ConcurrentModificationException();
            }
            cursor = i + 1;
            WeakReference<T> wr = (WeakReference<T>)elementData[lastRet = i];
            return wr.get();
        }

        public void remove() {
            if (lastRet < 0) {
                throw new IllegalStateException();
            }
            checkForComodification();

            try {
                // Removes the same reference object from the live list; the snapshot does not
                // shift, so the cursor just moves past it.
                _list.remove(elementData[lastRet]);
                cursor = lastRet + 1;
                lastRet = -1;
                expectedModCount = modCount;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

        final void checkForComodification() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

}
