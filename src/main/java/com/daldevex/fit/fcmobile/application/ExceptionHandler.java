/*
 * Logs, reports and then crashes on uncaught exceptions. uncaughtException writes a fatal log
 * entry, prints the stack trace and records the throwable through Reporter. It then calls Crash,
 * which waits for the log to drain before passing the exception to the handler from
 * FCMobileApp.getAndroidExceptionHandler. The constructor stores the instance in a static field
 * that getInstance returns, and post sends caught exceptions down the same path.
 */
package com.daldevex.fit.fcmobile.application;

import android.os.Handler;

import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.googleanalytics.Reporter;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.LogManager;

public class ExceptionHandler implements IExceptionHandler
{
    private final ILogger _logger;

    private static IExceptionHandler _exceptionHandler;
    
    public ExceptionHandler(
    		ILogger logger, 
    		Thread.UncaughtExceptionHandler handler, 
    		Handler dispatcher
	) 
    {
        _logger = logger;
        // The most recently constructed instance is the one returned. getInstance returns null
        // until an instance has been constructed.
        _exceptionHandler = this;
    }

    public static IExceptionHandler getInstance() 
    { 
    	return _exceptionHandler; 
    }

	/**
	 * Treats the posted exception as uncaught on the calling thread, so it also ends in Crash.
	 */
	public void post(ExceptionEventArgs args)
	{
		this.uncaughtException(
			Thread.currentThread(), 
			args.getException()
		);
	}
    
    public static void Crash(Thread t, Throwable e)
    {
        // When crashing, we need to force the log to flush, so
        // WaitForQueueEmpty(), if the logger factory is LogManager.
        
        LogManager logmgr = Utils.<LogManager>as(FCMLog.getLoggerFactory(), LogManager.class);
        if(logmgr != null) {
        	logmgr.WaitForQueueEmpty();
        } else {
        	// no LogManager available; give the log a moment instead
        	Utils.threadSleep(1000);
        }
        
        FCMobileApp.getAndroidExceptionHandler().uncaughtException(t, e);
    }
    
	@Override
	public void uncaughtException(Thread thread, Throwable ex) 
	{
		// Throwables that are not Exceptions, such as Errors, are wrapped in a new Exception
		// before logging.
		_logger.Fatal("Uncaught Exception: " + ex.getMessage(),
				ex instanceof Exception ? (Exception)ex : new Exception(ex));
		
		ex.printStackTrace();

		Reporter.getReporter().recordException(ex, true);
		
		Crash(thread, ex);
	}

   
}
