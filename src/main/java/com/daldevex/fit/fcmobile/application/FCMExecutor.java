/*
 * Runs work on one background thread named fcm-executor, and queues other work to run when the
 * message queue of FCMobileApp's handler goes idle. initialize must be called before anything
 * else. It creates the idle queue, the thread factory and the single-thread scheduled executor,
 * then posts the registration of an idle handler that drains the queue. Tasks on either path run
 * inside a try block that sends any Exception to the application's exception handler instead of
 * letting it escape.
 */
package com.daldevex.fit.fcmobile.application;

import android.os.Looper;
import android.os.MessageQueue;

import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.NullLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class FCMExecutor 
{
    private static LinkedBlockingQueue<Runnable> _uiIdleQueue;
    /**
     * Starts as a NullLogger, so trace calls made before initialize do nothing.
     */
    private static ILogger Logger = new NullLogger();    
    private static MyThreadFactory _myThreadFactory;
    private static ScheduledExecutorService _execService;
    
    public static void initialize() 
    {
        _uiIdleQueue = new LinkedBlockingQueue<Runnable>();
    	_myThreadFactory = new MyThreadFactory();
        _execService = Executors.newSingleThreadScheduledExecutor(_myThreadFactory);

        Logger = FCMLog.getLogger(FCMExecutor.class);
        
        FCMobileApp.getHandler().post(new Runnable() {
			@Override
			public void run() 
			{
				// add idle handler, after UI events do this...
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					public boolean queueIdle() {
						onUIIdle();
						// Returning true keeps the idle handler registered, so the queue is
						// drained on every idle period, not just the first.
						return true;
					}
				});
			}	
        });
    }

    private static void onUIIdle()
    {
    	Runnable r;
    	
    	// Drains all queued tasks in one pass. Tasks added while draining are picked up by the
    	// same loop.
    	while((r = _uiIdleQueue.poll()) != null) 
    	{
    		try {
    			Logger.FineTrace("Running idle task...");
    			r.run();
    			Logger.FineTrace("Finished idle task...");
    		} catch (Exception e) {
            	FCMobileApp.getExceptionHandler().post(new ExceptionEventArgs(e));
    		}
    	}
    }

    public static void invokeOnIdle(Runnable runnable) 
    {
    	_uiIdleQueue.add(runnable);
	}

    private static int postID = 0;
	public static void post(Runnable runnable)
    {
    	final int id = postID++;
    	
    	final String task = formatClass(runnable.getClass());
    	
    	Logger.FineTrace("Submitting task {0}) {1}...", id, task);
    	
    	_execService.submit(new Runnable() {
    		
			@Override
			public void run() 
			{
		    	try {
					Logger.FineTrace("Running posted task {0}) {1}...", id, task);
					runnable.run();
					Logger.FineTrace("Finished posted task {0}) {1}", id, task);
		        } catch (Exception e) {
		        	FCMobileApp.getExceptionHandler().post(new ExceptionEventArgs(e));
		        }			
			}
		});
        
	}

	/**
	 * @return just the name 
	 */
	private static String formatClass(final Class<?> cls) 
	{
		// Keeps the text after the last dot. For a class named com.example.Foo$1 the result is
		// Foo$1, so anonymous tasks are logged as their enclosing class name plus a number.
		String[] parts = cls.getName().split("\\.");
		return parts[parts.length-1];
	}
    
	public static boolean isSameThread() 
	{
		// Compares against the last thread the factory made. Before the executor has created its
		// thread this value is null, so the result is false.
		return Thread.currentThread() == _myThreadFactory.getThread();
	}
	
	private static class MyThreadFactory implements ThreadFactory
	{
		private final ThreadGroup group;
		
		private Thread thread;
		
		private MyThreadFactory() {
			SecurityManager s = System.getSecurityManager();
	        group = (s != null) ? s.getThreadGroup() :
	                              Thread.currentThread().getThreadGroup();			
		}
		
		@Override
		public Thread newThread(Runnable r) 
		{
			// A stack size of 0 tells the Thread constructor to ignore the argument, so the
			// default size is used.
			thread = new Thread(
				group, 
				r, 
				"fcm-executor",
				0
			);
			
			// The thread is forced to be non-daemon at normal priority, whatever it would inherit
			// from the creating thread.
			if(thread.isDaemon())
				thread.setDaemon(false);
			
			if(thread.getPriority() != Thread.NORM_PRIORITY)
				thread.setPriority(Thread.NORM_PRIORITY);
			
			return thread;
		}

		public Thread getThread() {
			return thread;
		}  
	}
}
