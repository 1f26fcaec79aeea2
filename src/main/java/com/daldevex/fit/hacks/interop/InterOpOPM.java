/*
 * Wraps OPM operations as request and reply exchanges over the shared broadcaster. Getters convert
 * the reply into the caller's Ref. Setters send their argument as the VALUE extra and return only
 * the status. A receiver registered for OPM_EVENTS forwards each incoming reading to the current
 * IOPMEvents callback. Fetching a reading from FCM goes through an activity, and its result is
 * returned through the supplied IInterOpCallback rather than a Ref.
 */
package com.daldevex.fit.hacks.interop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldevex.fit.hacks.interop.interfaces.IInterOpCallback;
import com.daldevex.fit.hacks.interop.interfaces.IInterOpOPM;
import com.daldevex.fit.hacks.interop.interfaces.IOPMEvents;
import com.daldevex.fit.hacks.interop.structs.ErrorCode;
import com.daldevex.fit.hacks.interop.structs.PowerUnits;
import com.daldevex.fit.hacks.interop.structs.Reading;

import java.util.List;

class InterOpOPM extends InterOpObjectBase implements IInterOpOPM
{
	/**
	 * Swapping receivers means a callback passed earlier stops getting readings once a new one is
	 * set.
	 */
	protected void setCallback(IOPMEvents opmEvents)
	{
		_clearCallback();
		_eventReceiver = new OPMBroadcastReceiver(opmEvents);
		_registerCallback(_eventReceiver, Intents.getIntentFilter(Intents.OPM_EVENTS));
	}

	protected InterOpOPM(InterOpBroadcaster broadcaster) 
	{ 
		super(broadcaster);
	}

	public ErrorCode getAvailableWavelengths(Ref<List<Integer>> x) { return _invoke(x, Intents.GET_WAVELENGTHS_ACTION, Intents.CONVERTER_INTEGER_LIST); }

	public ErrorCode getReading(Ref<Reading> x) { return _invoke(x, Intents.GET_READING_ACTION, new ParcelableTConverter<Reading>()); }	

	public ErrorCode getStoredReadings(Ref<List<Reading>> x) { return _invoke(x, Intents.GET_STOREDREADINGS_ACTION, new ParcelableTListConverter<Reading>()); }

	/**
	 * Unlike the other requests, no token extra is added here; the base helper passes a bare
	 * action intent to the broadcaster's activity call.
	 */
	public ErrorCode getReadingFromFCM(Activity context, IInterOpCallback<Reading> callback) { return _invokeActivity(context, callback, Intents.GET_READINGFROMFCM_ACTION, new ParcelableTConverter<Reading>()); }

	public ErrorCode setWavelength(int x) 
	{ 
		return _invoke(new Intent().putExtra(Intents.VALUE, x),  Intents.SET_WAVELENGTH_ACTION ); 
	}

	public ErrorCode setUnits(PowerUnits x) 
	{ 
		return _invoke(new Intent().putExtra(Intents.VALUE, x),  Intents.SET_UNITS_ACTION ); 
	}

	public ErrorCode setReference() 
	{ 
		// An empty intent is enough for commands without arguments; _invoke sets the action and
		// token on it.
		return _invoke(new Intent(),  Intents.SET_REFERENCE_ACTION ); 
	}

	public ErrorCode setIsAutoWavelengthMode(boolean x) 
	{ 
		return _invoke(new Intent().putExtra(Intents.VALUE, x),  Intents.SET_ISAUTO_ACTION ); 
	}

	public ErrorCode setReadingsAreFrozen(boolean x) 
	{ 
		return _invoke(new Intent().putExtra(Intents.VALUE, x),  Intents.SET_ISFROZEN_ACTION ); 
	}

	public ErrorCode clearStoredReadings() 
	{ 
		return _invoke(new Intent(),   Intents.CLEAR_STOREDREADINGS_ACTION ); 
	}

	private class OPMBroadcastReceiver extends BroadcastReceiver
	{
		private IOPMEvents _opmEvents;
		
		public OPMBroadcastReceiver(IOPMEvents opmInterface)
		{
			_opmEvents = opmInterface;		
		}
		
		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			String action = intent.getAction();
			// Only READING_RECEIVED_ACTION is handled; any other action reaching this receiver is
			// dropped.
			if (action.equals(Intents.READING_RECEIVED_ACTION))
			{
				_opmEvents.onReadingReceived((Reading) Intents.CONVERTER_PARCELABLE.convert(intent));
			}
		}
	}	
}
