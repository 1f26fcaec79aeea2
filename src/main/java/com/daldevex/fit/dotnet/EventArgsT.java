/*
 * Event data that carries one value of type T, fixed at construction.
 */
package com.daldevex.fit.dotnet;

public class EventArgsT<T> extends EventArgs
{
    private T _value;

    public EventArgsT(T value)
    {
        super();
        _value = value;
    }

    public T getValue()
    {
        return _value;
    }
}
