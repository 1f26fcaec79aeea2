/*
 * One-argument action event: Invoke fans the item out through the reflective base call; a failure
 * goes to the global exception handler together with the item, else is printed.
 */
package com.daldevex.fit.dotnet;

public class ActionTDelegate<T> extends Delegate<IActionT<T>> implements IActionT<T>, IActionTEvent<T>
{
    public void Invoke(T item)
    {
        try
        {
            baseInvoke(item);
        }
        catch (Exception e)
        {
            if (_exceptionHandler != null)
                _exceptionHandler.Invoke(new UnhandledEventExceptionEventArgs<T>(e, this, item));
            else
                e.printStackTrace();
        }
    }
}
