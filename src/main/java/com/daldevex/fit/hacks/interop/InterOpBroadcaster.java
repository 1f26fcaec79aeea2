/*
 * Runs request/reply exchanges with other apps over Android broadcasts and started activities. A
 * broadcast request gets a fresh token in its TOKEN extra and a temporary Receiver for a reply
 * action made of the request action plus that token. It then blocks on an EventWaitHandle up to
 * the timeout, after which the receiver is unregistered. An activity request instead adds a
 * retained, view-less Fragment to the caller's Activity; the fragment launches the activity and
 * reports the outcome later through an IInterOpCallback.
 */
package com.daldevex.fit.hacks.interop;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.daldevex.fit.hacks.interop.interfaces.IInterOpCallback;
import com.daldevex.fit.hacks.interop.structs.ErrorCode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class InterOpBroadcaster {

	private final static int TIMEOUT = 4000;
	private final Application _context;
	private final List<BroadcastReceiver> _registeredReceivers;
	private final Handler _broadcastHandler;

	private final Object _lock = new Object();
	private final Random _random = new SecureRandom();
	
	
	protected InterOpBroadcaster(Application _context) {

		if(_context == null) {
			throw new RuntimeException("InterOpBroadcaster must be passed a non-null Application context.");
		}
		this._context = _context; 

		_registeredReceivers = new ArrayList<BroadcastReceiver>();
		// Receivers run on this thread's looper, so replies arrive even while the requesting
		// thread blocks in WaitOne; getLooper waits until that looper exists.
		HandlerThread thread = new HandlerThread("FCMINTEROP_" + getNextToken());
		thread.start();
		Looper looper = thread.getLooper();
		_broadcastHandler = new Handler(looper);
	}

	/**
	 * Sends the broadcast without waiting for any reply.
	 */
	public void invoke(Intent sendIntent) {
		_context.sendBroadcast (sendIntent); 
	}
	
	protected ErrorCode invoke(Intent sendIntent, Ref<Intent> receivedMessage) {
		return invoke(sendIntent, receivedMessage, TIMEOUT);
	}
	
	/**
	 * Returns a nonnegative value below Integer.MAX_VALUE as decimal text of at most ten digits.
	 */
	protected String getNextToken() {
		return String.valueOf(_random.nextInt(Integer.MAX_VALUE));
	}
	
	private ErrorCode _invoke (Intent sendIntent, 
			Ref<Intent> receivedMessage, 
			int timeout) {
		
		ErrorCode receivedResponse = ErrorCode.TimedOut;
		EventWaitHandle waitHandle = new EventWaitHandle(false);
		IntentFilter filter = new IntentFilter();
		
		// Expects receivedMessage.item to already hold a placeholder Intent whose action is the
		// reply action; the public invoke sets it.
		filter.addAction (receivedMessage.item.getAction());
		Receiver receiver = new Receiver (waitHandle, receivedMessage.item); 

		// The receiver is registered before sending so that a reply coming back at once is not
		// missed.
		register(receiver, filter);

		_context.sendBroadcast (sendIntent);
		
		// WaitOne returns false on timeout or interruption, which leaves the result as TimedOut.
		if (waitHandle.WaitOne(timeout))
		{
			receivedResponse = ErrorCode.Success;
			receivedMessage.item = receiver.getReceived(); 
			
			if (receivedMessage.item == null) {
				receivedResponse = ErrorCode.InvalidResponse;
			}

		}
		
		// Reached on every path, so each temporary receiver is unregistered.
		unregister(receiver);
		return receivedResponse;
	}
	
	protected <T> ErrorCode invokeActivity(Activity activity, Intent intent, IInterOpCallback<T> callback, IConverter<T> converter) {
		assert callback != null;
		
		// A launched request returns TimedOut, since its real outcome arrives later through the
		// callback; only ActivityNotFound is reported directly.
		ErrorCode receivedResponse = ErrorCode.TimedOut;
		
		synchronized (_lock)
		{
			// The random nonnegative code ties the result to this request and makes the fragment's
			// tag unique.
			int requestCode = _random.nextInt(Integer.MAX_VALUE);
			
			ActivityInvoker<T> receiver = 
					new ActivityInvoker<T>(activity, intent, requestCode, callback, converter);
			
			List<ResolveInfo> infos = _context.getPackageManager().queryIntentActivities(intent, 0);
			if (infos.size() > 0)
			{
				receiver.startActivityForResult();
			}
			else
			{
				// Known immediately, so returned directly instead of through the callback.
				receivedResponse = ErrorCode.ActivityNotFound;
			}
					
			return receivedResponse; 
		}
	}

	protected ErrorCode invoke(Intent sendIntent, Ref<Intent> receivedMessage, 
			int timeout) {

		assert receivedMessage != null;

		ErrorCode receivedResponse = ErrorCode.TimedOut;

		// The lock is held through the whole wait, so a broadcaster runs one broadcast request at
		// a time and each may block for up to timeout.
		synchronized (_lock)
		{
			// A missing token becomes the text "null": with no TOKEN and a new token "987" the
			// token is "null987". With TOKEN "42" it is "42987", and for GET_DEVICES_ACTION the
			// reply action becomes "com.daldevex.fit.interop.getdevices42987".
			String originalToken = sendIntent.getStringExtra(Intents.TOKEN);
			String subsequentToken = getNextToken();
			String token = new StringBuilder(String.valueOf(originalToken)).append(subsequentToken).toString();

			sendIntent.putExtra (Intents.TOKEN, token); 
			receivedMessage.item = new Intent(new StringBuilder(String.valueOf(sendIntent.getAction())).append(token).toString()); 
			receivedResponse = _invoke(sendIntent, receivedMessage, timeout);

			return receivedResponse; 
		}
	}

	protected void register (BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (_lock)
		{
			_registeredReceivers.add (receiver);
			// onReceive runs on _broadcastHandler's thread, not the main thread.
			_context.registerReceiver (receiver, filter, null, _broadcastHandler);
		}
	}

	protected void unregister (BroadcastReceiver receiver) {
		synchronized (_lock)
		{
			_context.unregisterReceiver (receiver);
			_registeredReceivers.remove (receiver);
		}
	}

	public ErrorCode StartFiberChekMOBILE() {
		PackageManager manager = _context.getPackageManager();
		Intent service = new Intent(Intents.START_FIBERCHEKMOBILE_SERVICE);
		// The service is resolved first, so a missing one is reported as ActivityNotFound instead
		// of being started.
		List<ResolveInfo> infos = manager.queryIntentServices(service, 0);
		
		ErrorCode code;
		if (infos.size() > 0)
		{
			// Service intents must be explicit (Android 5 and later): name the package that has it.
			service.setPackage(infos.get(0).serviceInfo.packageName);
			_context.startService(service);
			code = ErrorCode.Success;
		}
		else
		{
			code = ErrorCode.ActivityNotFound;
		}
		
		return code;
	}

	/**
	 * Captures the delivered intent whose action equals the expected reply action and signals the
	 * waiting thread.
	 */
	private class Receiver extends BroadcastReceiver {

		private EventWaitHandle _waitHandle;
		private Intent _target;
		private Intent _received;

		public Receiver (EventWaitHandle waitHandle, Intent target) {
			assert target != null;
			_waitHandle = waitHandle;
			_target = target;
			_received = null;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (_target.getAction().equals(intent.getAction())) {
				_received = intent; 
				_waitHandle.Set();
			}
		}

		public Intent getReceived() {
			return _received; 
		}
	}

	/**
	 * Launches one activity for a result through a temporary Fragment; onResult forwards only its
	 * first call to the callback.
	 */
	private class ActivityInvoker<T> {
		
		private final static String _tag = "com.daldevex.fit.activityInvokerFragment";
		
		private boolean _activated;
		private boolean _started;
		
		/**
		 * Indexed by resultCode - 1 in declaration order, so result code 1 selects the first
		 * ErrorCode constant and 2 the second.
		 */
		private final ErrorCode[] _errorCodes = ErrorCode.values();
		
		private final IInterOpCallback<T> _callback;
		private final IConverter<T> _converter;

		private final Activity _activity;
		private final FragmentManager _manager;
		private final Intent _target;
		private final int _requestCode;

		private final Fragment _fragment;
		
		public ActivityInvoker(
				Activity activity, 
				Intent intent,
				int requestCode, 
				IInterOpCallback<T> callback, 
				IConverter<T> converter) {
			
			assert intent != null;
			assert activity != null;
			assert callback != null;
			assert converter != null;

			_callback = callback;
			_converter = converter;

			_activity = activity;
			_manager = activity.getFragmentManager();
			_target = intent;
			_requestCode = requestCode; 
			_activated = false;
			_fragment = new ActivityInvokerFragment<T>(this);
		}

		private synchronized void onResult (ErrorCode errorCode, T result) {
			if (_activated == false) {
				_activated = true;
				
				// Even if an activity doesn't intentionally return an error
				// and there's no result, report an unexplained activity error. 
				if (errorCode == ErrorCode.Success && result == null)
				{
					errorCode = ErrorCode.ActivityError;
				}
				
				_callback.onResult (errorCode, result);
			}
		}
		
		/**
		 * _started makes repeat calls no-ops; the fragment transaction is posted to the Activity's
		 * UI thread.
		 */
		public synchronized void startActivityForResult () {
			
			if (_started == false) {
				
				_started = true;
				
				_activity.runOnUiThread(new Runnable()
				{
				   public void run()
				   {
					   try
					   {
						   // A retained fragment survives the Activity being recreated, so the
						   // pending result still reaches this invoker.
						   _fragment.setRetainInstance (true);
						   FragmentTransaction transaction = _manager.beginTransaction();
						   
						   transaction.add (
								   _fragment, 
								   new StringBuilder(_tag).append(_requestCode).toString()
								   );
						   
						   // Allowing state loss keeps the commit from throwing when the Activity
						   // has already saved its state.
						   transaction.commitAllowingStateLoss ();
					   }
					   catch (Exception e)
					   {
						   _callback.onResult (ErrorCode.ActivityError, null);
					   }
					   
				   }
				});
			}
		}
		
		// Android 8 and later add only fragments of public static classes, so this one reaches its
		// invoker through a field.
		public static class ActivityInvokerFragment<T> extends Fragment
		{
			private final ActivityInvoker<T> _invoker;
			private final int _id;
			/**
			 * A retained fragment can be attached again to a recreated Activity; this flag keeps
			 * the activity from being launched twice.
			 */
			private boolean _attached = false; 
			
			public ActivityInvokerFragment (ActivityInvoker<T> invoker) {
				super ();
				_invoker = invoker;
				_id = invoker._requestCode; 
			}

			@Override
			public void onAttach(Activity activity) {
				super.onAttach(activity);
				
				if (_attached == false) {
					_attached = true;
					try
					{
						startActivityForResult (_invoker._target, _invoker._requestCode);
					}
					catch (ActivityNotFoundException e)
					{
						_invoker.onResult (ErrorCode.ActivityNotFound, null);
					}
				}
			}
			
			private void remove ()
			{
				try
				{
					Fragment fragment = _invoker._manager.findFragmentByTag(_tag + String.valueOf(_id));
					if (fragment != null)
					{
						_invoker._manager.beginTransaction()
						.remove(fragment)
						.commitAllowingStateLoss();
					}
				}
				catch (IllegalStateException ise)
				{
					// ignored
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onActivityResult(
					int requestCode,
					int resultCode,
					Intent intent) {
				
				super.onActivityResult(requestCode, resultCode, intent);
				
				// Read without the lock as an early exit; onResult checks the flag again while
				// synchronized.
				if (_invoker._activated == false)
				{
					if (_invoker._requestCode == requestCode)
					{
						// Positive codes map to an ErrorCode; Activity.RESULT_OK (-1) and
						// RESULT_CANCELED (0) both become ActivityError.
						if (resultCode > 0)
						{
							ErrorCode errorCode = _invoker._errorCodes[resultCode - 1];
							// The reply is converted only when its action equals the request's
							// action. Otherwise result is null, which onResult turns into
							// ActivityError for a Success code.
							T result = intent != null && _invoker._target.getAction().equals(intent.getAction()) ?
									_invoker._converter.convert(intent) : null;
							_invoker.onResult (errorCode, result);
						}
						else
						{
							_invoker.onResult (ErrorCode.ActivityError, null);
						}
						
						// Removes the fragment once its own request's result is handled; results
						// for other request codes leave it in place.
						remove ();
					}
				}
			}
		}
	}
}
