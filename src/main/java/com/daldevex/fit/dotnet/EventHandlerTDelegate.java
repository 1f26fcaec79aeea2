/*
 * Typed variant of the sender-and-arguments event that calls each handler directly from a snapshot
 * taken under the lock. A null handler, sender or argument skips that handler and reports an error
 * to the global exception handler. A handler's exception goes to the global handler together with
 * the argument, or is printed when none is set, and the loop then continues.
 */
package com.daldevex.fit.dotnet;

import java.util.Locale;

public class EventHandlerTDelegate<T extends EventArgs> extends Delegate<IEventHandlerT<T>> implements IEventHandlerT<T>, IEventHandlerTEvent<T>
{
    @SuppressWarnings("unchecked")
    public void Invoke(Object sender, T e)
    {
        Object[] handlers;
        synchronized (_syncLock)
        {
            handlers = getHandlers();
        }
        for (int i = 0; i < handlers.length; i++)
        {
            // Unchecked cast; AddHandler only accepts IEventHandlerT<T>, so the list holds that
            // type.
            IEventHandlerT<T> h = (IEventHandlerT<T>)handlers[i];
            // A null sender or argument fails for every handler, giving one report per handler.
            if (h == null || sender == null || e == null)
            {
                String error = "Error with EventHandlerTDelegate: ";
                if (h == null)
                    error += String.format(Locale.US, "Handler is null @ %s %s", this.toString(), this.getClass().toString());
                else if (sender == null)
                    error += String.format(Locale.US, "Sender is null @ %s %s", this.toString(), this.getClass().toString());
                else if (e == null)
                    error += String.format(Locale.US, "EventArgs is null @ %s %s", this.toString(), this.getClass().toString());
                if (_exceptionHandler != null)
                    _exceptionHandler.Invoke(new ExceptionEventArgs(new RuntimeException(error), this));
                continue;
            }
            try
            {
                h.Invoke(sender, e);
            }
            catch (Exception ex)
            {
                // Unlike EventHandlerDelegate, the exception is printed when no global handler is
                // set.
                if (_exceptionHandler != null)
                    _exceptionHandler.Invoke(new UnhandledEventExceptionEventArgs<T>(ex, this, e));
                else
                    ex.printStackTrace();
            }
        }
    }
}
