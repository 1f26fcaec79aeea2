/*
 * Multicast no-argument action: Invoke runs the handlers through the reflective base call and
 * sends a failure to the global exception handler, else prints it.
 */
package com.daldevex.fit.dotnet;

public class ActionDelegate extends Delegate<IAction> implements IAction, IActionEvent
{
    public void Invoke()
    {
        try
        {
            baseInvoke();
        }
        catch (Exception e)
        {
            if (_exceptionHandler != null)
                _exceptionHandler.Invoke(new ExceptionEventArgs(e, this));
            else
                e.printStackTrace();
        }
    }
}
