package com.daldevex.fit.dotnet;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waiters block until Set. AutoReset clears the signal right after a release, while ManualReset
 * keeps it until Reset.
 */
public class EventWaitHandle
{
    private volatile boolean _signaled;
    private Object _outerLock = new Object();
    private Object _innerLock = new Object();
    private EventResetMode _mode;
    /**
     * Swapped for a fresh latch on reset, because a CountDownLatch cannot be re-armed.
     */
    private volatile CountDownLatch _latch;
    
    public EventWaitHandle(boolean defaultState, EventResetMode mode)
    {
        _signaled = defaultState;
        _mode =  mode;
        _latch = new CountDownLatch(1);
    }

    public boolean Set()
    {
        synchronized (_outerLock)
        {
            if (!_signaled)
            {
                _signaled = true;
                _latch.countDown();
                // In AutoReset mode the signal stays until a waiter takes it, so a Set before the
                // wait is not lost.
            }
            return true;    
        }
    }
    
    public boolean Reset()
    {
        synchronized (_outerLock)
        {
            if (_signaled)
            {
                _signaled = false;
                if (_latch.getCount() == 0)
                    _latch = new CountDownLatch(1);
            }
            return true;    
        }
    }
    
    private void _Reset()
    {
        synchronized (_outerLock)
        {
            if (_signaled)
            {
                _signaled = false;
                if (_latch.getCount() == 0)
                    _latch = new CountDownLatch(1);
            }
            return;    
        }
    }

    
    public boolean WaitOne(int timeoutMS)
    {
        boolean result = true;
        // A signal that is already set returns at once; AutoReset mode clears it for the next
        // waiter.
        if (_signaled)
        {
            if (_mode == EventResetMode.AutoReset) _Reset();
            return result;
        }
        try
        {
            if (timeoutMS == -1)
            {
                // A timeout of -1 means waiting with no practical limit.
                if (_latch.await(Integer.MAX_VALUE, TimeUnit.DAYS))
                {
                    if (_mode == EventResetMode.AutoReset) _Reset();
                    return result;
                }
            }
            else if (_latch.await(timeoutMS, TimeUnit.MILLISECONDS))
            {
                if (_mode == EventResetMode.AutoReset) _Reset();
                return result;
            }
        }
        catch (InterruptedException e)
        {
            // Interruption ends the wait and reports false.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return false;
    }
    
    public boolean WaitOne()
    {
        return WaitOne(-1);
    }

    /**
     * Waits until one of the handles is set, or timeoutMS passes (-1 waits without limit).
     * Returns the index of the handle that was set, or -1 on timeout. A Set followed at once by a
     * Reset still counts, because the latch it released is kept.
     */
    public static int WaitAny(EventWaitHandle[] handles, int timeoutMS)
    {
        CountDownLatch[] latches = new CountDownLatch[handles.length];
        for (int i = 0; i < handles.length; i++)
            latches[i] = handles[i]._latch;
        long end = System.currentTimeMillis() + timeoutMS;
        try
        {
            while (true)
            {
                for (int i = 0; i < handles.length; i++)
                {
                    if (handles[i]._signaled || latches[i].getCount() == 0)
                    {
                        if (handles[i]._mode == EventResetMode.AutoReset) handles[i]._Reset();
                        return i;
                    }
                }
                if (timeoutMS != -1 && System.currentTimeMillis() >= end)
                    return -1;
                // The first handle wakes this at once; the others are looked at every 10 ms.
                latches[0].await(10, TimeUnit.MILLISECONDS);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
