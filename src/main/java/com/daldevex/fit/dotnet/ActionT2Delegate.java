/*
 * Two-argument action event: Invoke copies the handler list under the lock, then calls each
 * handler directly outside it, with no exception handling around the calls.
 */
package com.daldevex.fit.dotnet;

public class ActionT2Delegate<T1, T2> extends Delegate<IActionT2<T1, T2>> implements IActionT2<T1, T2>, IActionT2Event<T1, T2>
{
    public void Invoke(T1 param1, T2 param2)
    {
        Object[] handlers;
        synchronized (_syncLock)
        {
            handlers = getHandlers();
        }
        for (int i = 0; i < handlers.length; i++)
        {
            ((IActionT2)handlers[i]).Invoke(param1, param2);
        }
    }

}
