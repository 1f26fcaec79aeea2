/*
 * Sender-and-arguments event that calls each handler directly rather than by reflection. A
 * snapshot of the handlers is taken under the lock. A null handler, sender or arguments skips that
 * handler and reports an error to the global exception handler. An exception from a handler is
 * reported the same way, and the loop carries on with the next handler.
 */
package com.daldevex.fit.dotnet;

import java.util.Locale;

public class EventHandlerDelegate extends Delegate<IEventHandler> implements IEventHandler, IEventHandlerEvent
{
    public void Invoke(Object sender, EventArgs e)
    {
        Object[] handlers;
        synchronized (_syncLock)
        {
            handlers = getHandlers();
        }
        for (int i = 0; i < handlers.length; i++)
        {
            IEventHandler h = (IEventHandler)handlers[i];
            // A null sender or argument fails this check for every handler, so each one is skipped
            // and one report per handler is sent.
            if (h == null || sender == null || e == null)
            {
                String error = "Error with EventHandlerDelegate: ";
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
                // With no global handler set, the exception is dropped without being printed.
                if (_exceptionHandler != null)
                    _exceptionHandler.Invoke(new UnhandledEventExceptionEventArgs<EventArgs>(ex, this, e));
            }
        }
    }
}
