/*
 * Keeps an adapter's displayed items as a copy of a list the caller owns. The caller's list is
 * held in _objects, while the base adapter's _internal list is what the adapter shows.
 * _updateDataSet refills _internal from _objects and notifies the view. If the caller's list
 * raises collection-change events, each event posts a refresh to a Handler. Every mutating
 * override changes the caller's list first and then refreshes.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.os.Handler;

import com.daldevex.fit.dotnet.CollectionChangedAction;
import com.daldevex.fit.dotnet.ICollectionChangedEventHandler;
import com.daldevex.fit.dotnet.INotifyCollectionChanged;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ObservableArrayAdapter<T> extends ReferenceArrayAdapter<T>
{
    /**
     * The caller's list is held by reference and mutated in place by add, insert, remove and
     * clear.
     */
    protected List<T> _objects;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * the adapter.
     */
    protected Handler _handler;
    /**
     * Guards the assignment of _objects and the clear-and-refill of the displayed copy.
     */
    private Object _lock = new Object();



    public ObservableArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects)
    {

        // The base adapter starts with an empty list; the items arrive through _updateDataSet at
        // the end of _sharedConstructor.
        super(context, resource, textViewResourceId, new ArrayList<T>());
        _sharedConstructor(context, objects);
    }

    public ObservableArrayAdapter(Context context, int textViewResourceId, List<T> objects)
    {
        super(context, textViewResourceId, new ArrayList<T>());
        _sharedConstructor(context, objects);
    }

    private void _sharedConstructor(Context context, List<T> objects)
    {
        synchronized (_lock)
        {
            _objects = objects;
            _handler = new Handler();

            // if this array supports it, add an event handler
            // to handle any changes that occur to the array.
            if(_objects instanceof INotifyPropertyChanged && _objects instanceof INotifyCollectionChanged)
            {
                // The check above requires both interfaces; a list that only raises collection
                // changes is not watched and is refreshed only through this adapter's own methods.
                INotifyCollectionChanged collectionChanged = (INotifyCollectionChanged)_objects;
                collectionChanged.CollectionChanged().AddHandler(
                        new ICollectionChangedEventHandler<T>()
                        {
                            @Override public void Invoke(CollectionChangedAction action, T oldItem, T newItem, int index)
                            {
                                // The event's action, items and index are ignored; each event
                                // queues a full rebuild ahead of other pending messages on the
                                // handler's thread.
                                _handler.postAtFrontOfQueue(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        _updateDataSet();
                                    }
                                });
                            }
                        });
            }
        }

        // The first fill runs whether or not the list is watched.
        _updateDataSet();
    }

    private void _updateDataSet()
    {
        synchronized (_lock)
        {
            // The whole copy is rebuilt on every change, so each refresh costs time proportional
            // to the list size.
            _internal.clear();
            _internal.addAll(_objects);
            this.notifyDataSetChanged();
        }
    }

    @Override public void add(T object)
    {
        _objects.add(object);
        _updateDataSet();
    }

    @Override public void addAll(Collection<? extends T> collection)
    {
        // Each add already refreshes, so a collection of 3 items causes 3 refreshes plus the one
        // after the loop.
        for(T item : collection)
            this.add(item);
        _updateDataSet();
    }

    @Override public void addAll(T... items)
    {
        // This overload adds no refresh after the loop; the last add's refresh covers it, and an
        // empty array refreshes nothing.
        for(T item : items)
            this.add(item);
    }

    @Override public void clear()
    {
        _objects.clear();
        _updateDataSet();
    }

    @Override public void insert(T object, int index)
    {
        _objects.add(index, object);
        _updateDataSet();
    }

    @Override public void remove(T object)
    {
        // List.remove(Object) removes only the first equal element, and does nothing if none
        // matches.
        _objects.remove(object);
        _updateDataSet();
    }
}
