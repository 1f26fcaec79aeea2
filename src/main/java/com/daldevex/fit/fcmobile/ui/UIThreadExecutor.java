/*
 * Executor that posts each runnable to a Handler; getCurrent lazily builds one shared instance
 * around FCMobileApp.getHandler() and reuses it afterward.
 */
package com.daldevex.fit.fcmobile.ui;

import android.os.Handler;

import java.util.concurrent.Executor;

public class UIThreadExecutor implements Executor
{
	private static UIThreadExecutor _Current;
	
	private Handler _handler;
	
	public static Executor getCurrent()
	{
		if(_Current == null)
			_Current = new UIThreadExecutor(FCMobileApp.getHandler());
		return _Current;
	}
	
	public UIThreadExecutor(Handler handler)
	{
		_handler = handler;
	}
	
	@Override
	public void execute(Runnable command) 
	{
		_handler.post(command);
	}
}
