package com.daldevex.fit.dotnet;

/**
 * Event arguments a handler can set to veto the action being announced.
 */
public class CancelEventArgs extends EventArgs
{
    private boolean _cancel;

    public boolean getCancel()
    {
        return _cancel;
    }

    public void setCancel(boolean value)
    {
        _cancel = value;
    }
}
