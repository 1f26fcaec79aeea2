package com.daldevex.fit.dotnet;

/**
 * Represents a thread synchronization event that, when signaled, must be reset
 * manually. This class cannot be inherited.
 */
public final class ManualResetEvent extends EventWaitHandle {

    /**
     * Creates a new instance of the {@link ManualResetEvent} class with a
     * Boolean value indicating whether the initial state is signaled.
     * @param initialState true to set the initial state to signaled
     */
    public ManualResetEvent(boolean initialState) {
        // Only the reset mode is fixed here; initialState is passed through unchanged.
        super(initialState, EventResetMode.ManualReset);
    }
}
