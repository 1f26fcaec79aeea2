/*
 * Whether a wait handle clears itself after releasing a waiter (AutoReset) or stays set until
 * reset (ManualReset).
 */
package com.daldevex.fit.dotnet;

public enum EventResetMode
{
    AutoReset,
    ManualReset;
    
    /**
     * Instance method, so a constant is needed to call it; 0 gives AutoReset, 1 gives ManualReset,
     * and any other value falls back to AutoReset.
     */
    public EventResetMode fromInt(int x)
    {
        EventResetMode mode;

        switch(x)
        {
        case 0:
            mode = AutoReset;
            break;
        case 1:
            mode = ManualReset;
            break;
        default:
            mode = AutoReset;
            break;
        }
        return mode;
    }
}
