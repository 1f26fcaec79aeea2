/*
 * Registers a broadcast receiver for each intent action, which runs an IAction when that action is
 * broadcast. The map keeps at most one receiver per action string.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.daldevex.fit.dotnet.IAction;

import java.util.HashMap;

/**
 * Simple intent mapping class to link intents to actions.
 *
 */
public class IntentMap
{
	HashMap<String,IntentReceiver> _intentMap = new HashMap<String, IntentReceiver>();
	Context _context;

	public IntentMap(Context context)
	{
		_context = context;
	}

	/**
	 * Only the action string of key is used, not its data or extras. The new receiver is
	 * registered before the old one is unregistered, so for a repeated action the two overlap
	 * briefly.
	 */
	public void Put(Intent key, IAction action)
	{
		IntentReceiver receiver = new IntentReceiver(action);
		_context.registerReceiver(receiver, new IntentFilter(key.getAction()));
		IntentReceiver previous = _intentMap.put(key.getAction(), receiver);
		if (previous != null)
		{
			_context.unregisterReceiver(previous);
		}
	}

	public void Remove(Intent key)
	{
		try
		{
			// unregisterReceiver raises IllegalArgumentException for a receiver that is not
			// registered, and that exception is swallowed here.
			_context.unregisterReceiver(_intentMap.remove(key.getAction()));
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	private class IntentReceiver extends BroadcastReceiver
	{
		IAction _action;

		public IntentReceiver(IAction action)
		{
			_action = action;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			_action.Invoke();
		}
	}
}
