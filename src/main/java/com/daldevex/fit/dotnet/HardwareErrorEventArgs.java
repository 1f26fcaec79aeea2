package com.daldevex.fit.dotnet;

/**
 * Notifies of an error communicating to the hardware device.
 */
public class HardwareErrorEventArgs extends ExceptionEventArgs {

    /**
     * Creates a new instance of the {@link HardwareErrorEventArgs} class.
     *
     * @param exception The exception related to the error message.
     * @param source The source of the event.
     */
    public HardwareErrorEventArgs(Exception exception, Object source) {
        super(exception, source);
    }

    /**
     * Creates a new instance of the {@link HardwareErrorEventArgs} class.
     *
     * @param exception The exception related to the error message.
     */
    public HardwareErrorEventArgs(Exception exception) {
        // This constructor records no source, so the event source is null.
        super(exception, null);
    }
}
