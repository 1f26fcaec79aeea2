/*
 * Holds the state shared by the interop objects: one broadcaster, the currently registered event
 * receiver, and the token from the latest registration. It also implements the request helpers
 * they call. _invoke builds an action intent stamped with that token and hands it to the
 * broadcaster; for getters it then converts the reply into the caller's Ref. _invokeActivity
 * instead routes an untokened intent through an activity with a result callback.
 */
package com.daldevex.fit.hacks.interop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.daldevex.fit.hacks.interop.interfaces.IInterOpCallback;
import com.daldevex.fit.hacks.interop.structs.ErrorCode;

class InterOpObjectBase
{
	protected BroadcastReceiver _eventReceiver;
	protected InterOpBroadcaster _broadcaster;
	/**
	 * Null until _registerCallback runs; requests made before that carry a null token extra.
	 */
	protected String _token;

	protected InterOpObjectBase(InterOpBroadcaster broadcaster)
	{
		assert(broadcaster != null);
		_broadcaster = broadcaster;
	}
	
	/**
	 * Must precede each new registration so a replaced receiver is never left registered.
	 */
	protected void _clearCallback()
	{
		if (_eventReceiver != null)
		{
			_broadcaster.unregister(_eventReceiver);
			_eventReceiver = null;
		}	
	}
	
	protected void _registerCallback(BroadcastReceiver eventReceiver, IntentFilter filter)
	{
		assert(eventReceiver != null);
		assert(filter != null);	
		
		_broadcaster.register(eventReceiver, filter);
		_token = _broadcaster.getNextToken();
	}

	protected <T> ErrorCode _invokeActivity(Activity context, IInterOpCallback<T> callback, String action, IConverter<T> converter)
	{
		ErrorCode  errorCode;
		if (context == null)
			errorCode = ErrorCode.InvalidArguments;
		else if (callback == null)
			errorCode = ErrorCode.InvalidArguments;
		else if (converter == null)
			errorCode = ErrorCode.InvalidArguments;
		else if (action == null)
			errorCode = ErrorCode.InvalidArguments;
		else
		{ 
			errorCode = ErrorCode.TimedOut;
			Intent intent = new Intent(action);
			
			errorCode = _broadcaster.invokeActivity(context, intent, callback, converter);
		}
		return errorCode;
	}
	
	protected <T> ErrorCode _invoke(Ref<T> outputValue, String action, IConverter<T> converter)
	{
		ErrorCode errorCode;
		if (outputValue == null)
			errorCode = ErrorCode.InvalidArguments;
		else if (action == null)
			errorCode = ErrorCode.InvalidArguments;
		else if (converter == null)
			errorCode = ErrorCode.InvalidArguments;
		else
		{ 
			errorCode = ErrorCode.TimedOut;
			Intent intent = new Intent(action);
			intent.putExtra(Intents.TOKEN, _token);

			// The reply slot starts out holding the request intent; the converter reads whatever
			// intent the broadcaster leaves in it.
			Ref<Intent> response = new Ref<Intent>(intent);

			errorCode = _broadcaster.invoke(intent, response);
			if (errorCode == ErrorCode.Success)
			{
				outputValue.item = converter.convert(response.item);
				// A reply that converts to null counts as InvalidResponse even though the exchange
				// succeeded; on any non-Success code the Ref is left untouched.
				if (outputValue.item == null)
					errorCode = ErrorCode.InvalidResponse;
			}

		}
		return errorCode;
	}

	protected ErrorCode _invoke(Intent intent, String action)
	{
		ErrorCode errorCode;
		if (intent == null)
			errorCode = ErrorCode.InvalidArguments;
		else if (action == null)
			errorCode = ErrorCode.InvalidArguments;
		else
		{ 
			intent.setAction(action);
			intent.putExtra(Intents.TOKEN, _token);
			Ref<Intent> response = new Ref<Intent>(intent);
			errorCode = _broadcaster.invoke(intent, response);
		}
		return errorCode;
	}
}
