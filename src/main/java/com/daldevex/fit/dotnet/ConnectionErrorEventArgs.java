/*
 * Exception event data that also carries the name of the port involved; the two-argument
 * constructor leaves the source null.
 */
package com.daldevex.fit.dotnet;

public class ConnectionErrorEventArgs extends ExceptionEventArgs
{
    String _portName;

    public ConnectionErrorEventArgs(Exception exception, Object source, String portName)
    {
        super(exception, source);
        _portName = portName;
    }

    public ConnectionErrorEventArgs(Exception exception, String portName)
    {
        super(exception, null);
        _portName = portName;
    }

    public String getPortName()
    {
        return _portName;
    }
}
