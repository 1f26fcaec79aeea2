package com.daldevex.fit.dotnetcommons;

import java.util.Iterator;

/**
 * Simple implementation of Iterable that just wraps an Iterator
 * 
 * @param <T>
 */
public class IterableImpl<T> implements Iterable<T>
{

    /**
     * Every call to iterator() returns this same instance, so only one pass is possible.
     */
    private Iterator<T> _iter;

    public IterableImpl(Iterator<T> iter)
    {
        _iter = iter;
    }

    @Override
    public Iterator<T> iterator()
    {
        return _iter;
    }
}
