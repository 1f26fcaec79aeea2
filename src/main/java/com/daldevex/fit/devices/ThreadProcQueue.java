package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;

/**
 * This class is used to hold properties and methods common to all thread process queues. The processing
 * itself is specific to the derived classes.
 *
 */
public class ThreadProcQueue
{
	/**
	 * Occurs when an exception is thrown while a queued item is processed
	 */
    protected EventHandlerTDelegate<ExceptionEventArgs> _exceptionThrownEvent = new EventHandlerTDelegate<ExceptionEventArgs>();
    /**
     * Exception handler that receives exceptions not handled by the MessageProcException event.
     */
    protected IExceptionHandler _exceptionHandler;

    /**
     * The MessageProcException event 
     * @return
     */
    public IEventHandlerTEvent<ExceptionEventArgs> MessageProcException() { return _exceptionThrownEvent; }

	/**
	 * When derived from this class, the derived class's constructor must call this base constructor.
	 * Installs the application exception handler as default uncaught exception handler if none is set.
	 */
	public ThreadProcQueue()
	{
		// An existing default handler that is not an IExceptionHandler is replaced, and one that
		// already is stays in place. _exceptionHandler is always the ExceptionHandler singleton,
		// even when another IExceptionHandler remains the default.
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		_exceptionHandler = ExceptionHandler.getInstance();
		if(!(currentHandler instanceof IExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler( _exceptionHandler);
		}

    }
}
