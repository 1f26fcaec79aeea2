package com.daldevex.fit.dotnet;

public class EventArgs
{
    /**
     * One shared instance for events that carry no data.
     */
    public static final EventArgs Empty = new EventArgs();
}
