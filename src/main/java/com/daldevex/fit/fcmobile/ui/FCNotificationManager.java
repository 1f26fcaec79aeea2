/*
 * Posts ongoing status-bar notifications whose tap fires a broadcast, and records in an IntentMap
 * which IAction belongs to that broadcast so a receiver can run it. Each notification is keyed by
 * its int id: the id is both the NotificationManager id and, as a string, the broadcast's action.
 * cancelNotification therefore rebuilds the same intent from the id to clear the map entry. The
 * five-argument overload passes no expanded text.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.fcmobile.application.INotificationService;
import com.daldevex.fit.fcmobile.ui.adapter.IntentMap;

public class FCNotificationManager implements INotificationService
{
	/**
	 * Pairs each notification's broadcast intent with its IAction; createNotification adds entries
	 * and cancelNotification removes them.
	 */
	IntentMap _intentMap;
	Context _context;
	
	public FCNotificationManager(Context context)
	{
		_context = context;
		_intentMap = new IntentMap( this._context );
	}
	
	public void createNotification(String ticker, String text, IAction action, int id, int smallIcon)
	{
		createNotification(ticker, text, action, id, smallIcon, null);
	}
	
	public void createNotification(String ticker, String text, IAction action, int id, int smallIcon, String expandedText)
	{
		// Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context)
        	.setSmallIcon(smallIcon) 
            .setContentTitle(ticker)
            .setContentText(text);

		// Create the intent and pending intent
        Intent intent = new Intent(String.valueOf(id));
		// Request code and flags are 0 for every id; the intents differ by action string, so each
		// id gets its own PendingIntent, while a repeated id reuses the existing one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 0, intent, 0);
		
		// Set the pending intent in the view
		builder.setContentIntent(pendingIntent);

		// Add the intent to the intent map so the broadcast receiver can receive it
		_intentMap.Put(intent, action);
		
		android.app.Notification notification;
		NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Make sure the user will see expanded text (requires android 4.1)
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && expandedText != null)
			notification = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(expandedText)).build();
		else
			notification = builder.build();
		
		// The ongoing flag keeps the user from swiping the notification away, so it stays until
		// cancelled by its id.
		notification.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(id, notification);
	}

	public void cancelNotification(int id)
	{
		NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
		Intent intent = new Intent(String.valueOf(id));
		_intentMap.Remove(intent);
	}
}
