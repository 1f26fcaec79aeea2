/*
 * Event data carrying a caught exception, the object that raised it, and a handled flag a receiver
 * can set.
 */
package com.daldevex.fit.dotnet;

public class ExceptionEventArgs extends EventArgs
{
    Throwable e;
    boolean _handled;
    Object _source;

    public ExceptionEventArgs(Exception exception, Object source)
    {
        super();
        e = exception;
        _source = source;
    }
    
    public ExceptionEventArgs(Exception exception)
    {
        this(exception, null);
    }
    
    public void setHandled(boolean handled)
    {
        _handled = handled;
    }
    
    public boolean getHandled()
    {
        return _handled;
    }
    
    public Throwable getException()
    {
        return e;
    }
    
    /**
     * Protected, so only subclasses and this package can change the source after construction.
     */
    protected void setSource(Object source)
    {
        _source = source;
    }

    public Object getSource()
    {
        return _source;
    }
}
