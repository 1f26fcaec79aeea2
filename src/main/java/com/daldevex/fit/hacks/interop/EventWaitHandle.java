/*
 * Acts as an event: once Set, every WaitOne returns true at once until Reset swaps in a fresh
 * single-count CountDownLatch. Set and Reset change the volatile state under _outerLock. WaitOne
 * reads that state without locking and blocks on whichever latch is current.
 */
package com.daldevex.fit.hacks.interop;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Not even remotely thread safe or even thread-friendly.
class EventWaitHandle
{
	private Object _outerLock = new Object();
	private volatile boolean _signaled; // other threads can read w/o locking...
	private volatile CountDownLatch _latch; 
	
	public EventWaitHandle(boolean defaultState)
	{
		_signaled = defaultState;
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
				
				// Avoid attempts to reset a non-open 
				// latch.  
				if (_latch.getCount() == 0)
				{
					_latch = new CountDownLatch(1);
				}
			}
			
			return true;
		}
	}
	
	// timeout is in milliseconds.
	public boolean WaitOne(int timeoutMS)
	{
		boolean ret = true;
		
		if (!_signaled)
		{
			try
			{
				if (timeoutMS == -1)
				{
					// A timeout of -1 waits without limit, approximated as Integer.MAX_VALUE days.
					ret = _latch.await((long)Integer.MAX_VALUE, TimeUnit.DAYS);
				}
				else
				{
					ret = _latch.await((long)timeoutMS, TimeUnit.MILLISECONDS);
				}
			}
			catch (InterruptedException e)
			{
				// Interruption counts as not signaled, and the thread's interrupt flag is restored
				// for the caller.
				ret = false;
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public boolean WaitOne()
	{
		return WaitOne(-1);
	}
}
