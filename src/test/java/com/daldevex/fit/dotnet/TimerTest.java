/*
 * Checks that stopping a Timer ends the thread that ran its Elapsed handler: the handler records
 * its thread, and after one tick and Stop, that thread must finish within the join timeout.
 */
package com.daldevex.fit.dotnet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimerTest
{
    @Test
    public void aStoppedTimerKeepsNoThread() throws Exception
    {
        Timer timer = new Timer(10);
        // One-element array so the anonymous handler can store the thread it runs on.
        final Thread[] ticker = new Thread[1];
        final CountDownLatch ticked = new CountDownLatch(1);
        timer.Elapsed().AddHandler(new IEventHandler()
        {
            @Override
            public void Invoke(Object sender, EventArgs e)
            {
                ticker[0] = Thread.currentThread();
                ticked.countDown();
            }
        });
        timer.Start();
        assertTrue(ticked.await(5, TimeUnit.SECONDS));
        timer.Stop();
        ticker[0].join(10000);
        assertFalse(ticker[0].isAlive());
    }
}
