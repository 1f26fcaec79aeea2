/*
 * Checks that an auto-reset handle, once set, releases one wait and then returns to unsignalled,
 * so the next wait times out.
 */
package com.daldevex.fit.dotnet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventWaitHandleTest
{
    @Test
    public void anAutoResetSignalWaitsForOneWaiter()
    {
        EventWaitHandle handle = new EventWaitHandle(false, EventResetMode.AutoReset);
        handle.Set();
        assertTrue(handle.WaitOne(100));
        assertFalse(handle.WaitOne(100));
    }
}
