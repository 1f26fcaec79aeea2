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
                // The signal is cleared at once, but threads already waiting hold the counted-down
                // latch and are still released.
                if (_mode == EventResetMode.AutoReset) Reset();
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
        // A signal that is already set returns at once without being cleared, even in AutoReset
        // mode.
        if (_signaled) return result;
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
}
