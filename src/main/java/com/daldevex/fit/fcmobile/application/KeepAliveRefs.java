package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.dotnet.ReferenceEntry;
import com.daldevex.fit.dotnet.Timer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds added objects under an owner that is kept only through a WeakReference; a timer drops
 * entries whose owner has been collected. Entries are keyed by owner.hashCode(), so distinct
 * owners with equal hash codes share one entry, whose weak owner is whichever was added first.
 */
public class KeepAliveRefs
{
    /// <summary>
    /// Table of reference entries.
    /// </summary>
    private static HashMap<Integer, ReferenceEntry> _Entries;

    /// <summary>
    /// Purge timer.
    /// </summary>
    private static Timer _Timer;

    /// <summary>
    /// Purge interval in ms.
    /// </summary>
    private static int _PurgeIntervalMS = 10000;
    
    /**
     * Guards every read and change of the _Entries table.
     */
    private static Object _Lock = new Object();
    
    public KeepAliveRefs()
    {        
    }

    /// <summary>
    /// Adds a reference.
    /// </summary>
    /// <param name="owner">Owner object.</param>
    /// <param name="reference">Reference object.</param>
    public static void Add(Object owner, Object reference)
    {
        // Don't add null references.
        if (owner == null || reference == null)
            return;
        // Don't add references to primitive types.
        if (isPrimitive(owner) || isPrimitive(reference))
            return;

        // The table and the timer are created on the first Add, so Remove and PurgeNow do nothing
        // before that.
        synchronized (_Lock)
        {
        if (_Entries == null)
            _Entries = new HashMap<Integer, ReferenceEntry>();
        if (_Timer == null)
        {
            // The timer takes the interval current at creation; later changes reach it through
            // setPurgeIntervalMS.
            _Timer = new Timer(_PurgeIntervalMS);
            _Timer.Elapsed().AddHandler(new IEventHandler()
            {
                @Override
                public void Invoke(Object sender, EventArgs e) 
                { 
                    _Timer_Elapsed(sender, e); 
                }
            });
        }
        }

        // Add reference.
        int hash = owner.hashCode();
        ReferenceEntry entry = null;
        synchronized (_Lock)
        {
            // Only the first owner with a given hash creates the entry; later adds append to its
            // References.
            if (_Entries.containsKey(hash))
                entry = _Entries.get(hash);
            if (entry == null)
            {
                entry = new ReferenceEntry(new WeakReference<Object>(owner), hash);
                _Entries.put(hash, entry);
            }
    
            entry.References.add(reference);
        }
        // Restarts the timer after a purge has stopped it because the table was empty.
        if (!_Timer.getEnabled())
            _Timer.Start();
    }

    /// <summary>
    /// Removes a reference.
    /// </summary>
    /// <param name="owner">Owner object.</param>
    /// <param name="reference">Reference object.</param>
    public static void Remove(Object owner, Object reference)
    {
        // Ignore null references.
        if (owner == null || reference == null)
            return;
        // Ignore references to primitive types.
        if (isPrimitive(owner) || isPrimitive(reference))
            return;

        if (_Entries == null)
            return;

        // Remove reference.
        int hash = owner.hashCode();
        synchronized (_Lock)
        {
            if (_Entries.containsKey(hash))
            {
                ReferenceEntry entry = _Entries.get(hash);
                // Only the reference is removed; the entry stays until its owner is collected and
                // a purge runs, even if References ends up empty.
                entry.References.remove(reference);
            }
        }
    }

    /// <summary>
    /// Attempts to immediately purge all null owners in the reference table.
    /// </summary>
    public static void PurgeNow()
    {
        if (_Entries != null)
            TryPurge();
    }

    /// <summary>
    /// Gets or sets the purge interval in ms.
    /// </summary>
    public static int getPurgeIntervalMS() { return _PurgeIntervalMS; }
    public static void setPurgeIntervalMS(int value)
    {
        // Setting the current value is a no-op; a new value is also pushed to an existing timer.
        if (_PurgeIntervalMS != value)
        {
            _PurgeIntervalMS = value;
            if (_Timer != null)
                _Timer.setInterval(value);
        }
    }

    /// <summary>
    /// Called periodically to purge null owners from the reference table.
    /// </summary>
    /// <param name="sender">Sender object.</param>
    /// <param name="e">Event arguments.</param>
    private static void _Timer_Elapsed(Object sender, EventArgs e)
    {
        TryPurge();
    }

    /// <summary>
    /// Attempts to purge all null owners in the reference table.
    /// </summary>
    private static void TryPurge()
    {
        // All exceptions are deliberately swallowed here.
        try
        {
            synchronized (_Lock)
            {
                // Keys are collected first and removed after the loop, because removing from a
                // HashMap while iterating its keySet throws ConcurrentModificationException.
                List<Integer> toPurge = null;
                for (int hashCode : _Entries.keySet())
                {
                    if (_Entries.get(hashCode).Owner.get() == null)
                    {
                        if (toPurge == null)
                            toPurge = new ArrayList<Integer>();
                        toPurge.add(hashCode);
                    }
                }
    
                if (toPurge != null)
                {
                    for (int hashCode : toPurge)
                        _Entries.remove(hashCode);
                }
    
                // Stops ticking once no owners remain; the next Add starts the timer again.
                if (_Entries.size() == 0 && _Timer != null)
                {
                    _Timer.Stop();
                }
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Boxed values are rejected because their hashCode is their value and equal small values can
     * be shared instances, e.g. every Integer 5 would map to the same entry.
     */
    private static boolean isPrimitive(Object o)
    {
        return o instanceof Byte || o instanceof Short || o instanceof Integer ||
                o instanceof Long ||o instanceof Float || o instanceof Double ||
                o instanceof Boolean || o instanceof Character;
    }
}
