package com.daldevex.fit.devices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldevex.fit.dotnet.EventResetMode;
import com.daldevex.fit.dotnet.EventWaitHandle;

import org.junit.Test;

/** A device member's round trip: the reply ends the wait, and so does a disconnect's cancel pulse. */
public class RoundTripMessageHelperTest
{
    private final EventWaitHandle _response = new EventWaitHandle(false, EventResetMode.ManualReset);
    private final EventWaitHandle _cancel = new EventWaitHandle(false, EventResetMode.ManualReset);

    @Test(timeout = 10000)
    public void aReplySucceedsAndACancelPulseEndsAnUnlimitedWait() throws Exception
    {
        RoundTripMessageHelper helper = new RoundTripMessageHelper(message -> _response.Set(), _response, _cancel);
        assertTrue(helper.Send(-1, null));

        helper = new RoundTripMessageHelper(message -> true, _response, _cancel);
        new Thread(() -> {
            try { Thread.sleep(200); } catch (InterruptedException e) { }
            // As DeviceHostBase does on a disconnect.
            _cancel.Set();
            _cancel.Reset();
        }).start();
        assertFalse(helper.Send(-1, null));
    }
}
