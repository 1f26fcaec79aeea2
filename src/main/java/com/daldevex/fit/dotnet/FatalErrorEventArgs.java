/*
 * Exception event data for fatal errors; the one-argument form leaves the source null.
 */
package com.daldevex.fit.dotnet;

public class FatalErrorEventArgs extends ExceptionEventArgs
{
    
    public FatalErrorEventArgs(Exception exception, Object source)
    {
        super(exception, source);
    }

    public FatalErrorEventArgs(Exception exception)
    {
        super(exception, null);
    }
    
}
