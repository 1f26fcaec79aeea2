/*
 * Keeps two lists mirrored: a change event from either list is replayed on the other at the same
 * index, and setting either list copies the source's contents into the destination. The
 * _collectionChanging flag stops a replayed change from echoing back to the list it came from. A
 * list that throws UnsupportedOperationException is marked read-only and gets no further changes
 * until it is set again. Each setter moves the change handler off the old list and onto the new
 * one.
 */
package com.daldevex.fit.dotnet;

import com.daldevex.fit.dotnetcommons.Utils;

import java.util.List;

public class CollectionBinder<E>
{
    private List<E> _srcList;
    /**
     * Set when a replayed change to the source throws UnsupportedOperationException; setSource
     * clears it.
     */
    private boolean _srcReadOnly;
    private List<E> _destList;
    private boolean _destReadOnly;
    /**
     * True while one list's change is being copied to the other, so the event that copy raises is
     * ignored instead of bouncing back.
     */
    private boolean _collectionChanging;

    public CollectionBinder() {}

    public CollectionBinder(List<E> destination)
    {
        // Call the setter for more consistent behavior
        setDestination(destination);
    }

    public List<E> getSource()
    {
        return _srcList;
    }

    public void setSource(List<E> source)
    {
        boolean srcWasNull = (_srcList == null) ? true : false;
        INotifyCollectionChanged<E> src = Utils.as(_srcList, INotifyCollectionChanged.class);
        // The handler is taken off the old list first, so a replaced source no longer drives the
        // destination.
        if (src != null) src.CollectionChanged().RemoveHandler(_srcChangedHandler);
        _srcList = source;
        _srcReadOnly = false;
        src = Utils.as(_srcList, INotifyCollectionChanged.class);
        if (src != null) src.CollectionChanged().AddHandler(_srcChangedHandler);
        if (_destList != null) // We need to do a sync here
        {
            if (_srcList != null)
            {
                // The destination is cleared and refilled from the new source.
                syncSrcToDest();
            }
            else // Clear the destination if we are not just starting so that user knows something is wrong
            {
                // Cleared only when an existing source is replaced by null; on first setup with no
                // source the destination is left as is.
                if (!srcWasNull) _destList.clear();
            }
        }
    }

    public List<E> getDestination()
    {
        return _destList;
    }

    public void setDestination(List<E> destination)
    {
        INotifyCollectionChanged<E> dest = Utils.as(_destList, INotifyCollectionChanged.class);
        if (dest != null) dest.CollectionChanged().RemoveHandler(_destChangedHandler);
        _destList = destination;
        _destReadOnly = false;
        dest = Utils.as(_destList, INotifyCollectionChanged.class);
        if (dest != null) dest.CollectionChanged().AddHandler(_destChangedHandler);
        // The source always wins, so setting a new destination overwrites its contents.
        if (_srcList != null && _destList != null) syncSrcToDest();
    }

    private ICollectionChangedEventHandler<E> _srcChangedHandler = new ICollectionChangedEventHandler<E>()
    {
        public void Invoke(CollectionChangedAction action, E oldItem, E newItem, int index)
        {
            src_CollectionChanged(action, oldItem, newItem, index);
        }
    };

    private void src_CollectionChanged(CollectionChangedAction action, E oldItem, E newItem, int index)
    {
       // Skips when there is nowhere to copy to, the destination refused an earlier change, or
       // this event was raised by a copy already in progress.
       if (_destList == null || _destReadOnly || _collectionChanging) return;
       _collectionChanging = true;
       try
       {
           switch (action)
           {
           case Add:
               // Positions assume both lists held the same order beforehand; an Add at index 2 in
               // the source inserts newItem at 2 in the destination.
               _destList.add(index, newItem);
               break;
           case Remove:
               _destList.remove(index);
               break;
           case Replace:
               _destList.set(index, newItem);
               break;
           case Clear:
               // Clear recopies the whole source instead of clearing, so the destination ends
               // equal to the source.
               syncSrcToDest();
               break;
           }
       }
       catch (UnsupportedOperationException e)
       {
           // The destination is treated as read-only from now on, so later source changes are
           // skipped.
           _destReadOnly = true;
       }
       finally
       {
           _collectionChanging = false;
       }
    }

    private ICollectionChangedEventHandler<E> _destChangedHandler = new ICollectionChangedEventHandler<E>()
    {
        public void Invoke(CollectionChangedAction action, E oldItem, E newItem, int index)
        {
            dest_CollectionChanged(action, oldItem, newItem, index);
        }
    };

    private void dest_CollectionChanged(CollectionChangedAction action, E oldItem, E newItem, int index)
    {
        // Same guards as the source side, checked against the source list.
        if (_srcList == null || _srcReadOnly || _collectionChanging) return;
        _collectionChanging = true;
        try
        {
            switch (action)
            {
            case Add:
                _srcList.add(index, newItem);
                break;
            case Remove:
                _srcList.remove(index);
                break;
            case Replace:
                _srcList.set(index, newItem);
                break;
            case Clear:
                // Runs with _collectionChanging already true, since syncDestToSrc does not set the
                // flag itself.
                syncDestToSrc();
                break;
            }
        }
        catch (UnsupportedOperationException e)
        {
            _srcReadOnly = true;
        }
        finally
        {
            _collectionChanging = false;
        }
    }

    private void syncSrcToDest()
    {
        // The flag is saved and restored instead of cleared, because src_CollectionChanged calls
        // this while the flag is already true.
        boolean wasChanging = _collectionChanging;
        _collectionChanging = true;
        try
        {
            // Events the destination raises for this clear and addAll hit the flag and are
            // ignored.
            _destList.clear();
            _destList.addAll(_srcList);
        }
        finally
        {
            _collectionChanging = wasChanging;
        }
    }

    private void syncDestToSrc()
    {
        // No flag handling here; its only caller, dest_CollectionChanged, already holds the flag.
        _srcList.clear();
        _srcList.addAll(_destList);
    }

}
