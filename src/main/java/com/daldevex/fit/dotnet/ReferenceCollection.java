package com.daldevex.fit.dotnet;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only view of a live list: size, get and iteration read the wrapped list, so its later
 * changes show through. It is not a java.util.Collection, so Kryo writes it field by field.
 */
public class ReferenceCollection<T> implements Iterable<T>, Serializable
{
    private static final long serialVersionUID = 1L;

    private List<T> _items;

    /**
     * For Kryo, which builds the object before filling its fields.
     */
    private ReferenceCollection()
    {
    }

    public ReferenceCollection(List<T> items)
    {
        _items = items;
    }

    public int size()
    {
        return _items.size();
    }

    public T get(int index)
    {
        return _items.get(index);
    }

    @Override
    public Iterator<T> iterator()
    {
        // Read-only: remove() throws.
        return Collections.unmodifiableList(_items).iterator();
    }
}
