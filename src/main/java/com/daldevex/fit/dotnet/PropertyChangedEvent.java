/*
 * An event that is also a property-changed handler, so it can be added to another event to forward
 * it. Invoke passes the sender and arguments to baseInvoke; any exception thrown there goes to the
 * exception handler when one is set, together with this event and the arguments, and otherwise its
 * stack trace is printed and the exception goes no further.
 */
package com.daldevex.fit.dotnet;

public class PropertyChangedEvent extends Delegate<IPropertyChangedEventHandler> implements IPropertyChangedEvent, IPropertyChangedEventHandler {

    @Override
    public void Invoke(Object sender, PropertyChangedEventArgs e) {
        try {
            baseInvoke(sender, e);
        } catch (Exception ex) {
            if (_exceptionHandler != null) {
                _exceptionHandler.Invoke(new UnhandledEventExceptionEventArgs<>(ex, this, e));
            } else {
                ex.printStackTrace();
            }
        }
    }
}
