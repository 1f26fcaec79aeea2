/*
 * IntentService on a worker named FCMobileAppService; onHandleIntent is empty, so each delivered
 * intent is ignored.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.IntentService;
import android.content.Intent;

public class FCMobileAppService extends IntentService 
{
	public FCMobileAppService()
	{
		super("FCMobileAppService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	}
}
