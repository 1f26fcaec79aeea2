/*
 * Exposes microscope profile and calibration queries and setters over the broadcaster shared with
 * the COM object. Each of them goes through the base class's _invoke helpers with a converter
 * matching the reply shape. A receiver registered for MICROSCOPE_EVENTS forwards calibration and
 * profile changes to the current IMicroscopeEvents callback. Retrieving a saved inspection needs a
 * preceding permission query and launches an activity only when that query succeeds and reports
 * true.
 */
package com.daldevex.fit.hacks.interop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldevex.fit.hacks.interop.interfaces.IInterOpCallback;
import com.daldevex.fit.hacks.interop.interfaces.IInterOpMicroscope;
import com.daldevex.fit.hacks.interop.interfaces.IMicroscopeEvents;
import com.daldevex.fit.hacks.interop.structs.Calibration;
import com.daldevex.fit.hacks.interop.structs.ErrorCode;
import com.daldevex.fit.hacks.interop.structs.Profile;

import java.io.File;
import java.util.List;

class InterOpMicroscope extends InterOpObjectBase implements IInterOpMicroscope
{
	/**
	 * Replaces any receiver registered earlier, so only the latest IMicroscopeEvents gets
	 * notifications.
	 */
	protected void setCallback(IMicroscopeEvents microscopeEvents)
	{
		_clearCallback();
		_eventReceiver = new MicroscopeBroadcastReceiver(microscopeEvents);
		_registerCallback(_eventReceiver, Intents.getIntentFilter(Intents.MICROSCOPE_EVENTS));
	}

	protected InterOpMicroscope(InterOpBroadcaster broadcaster) 
	{ 
		super(broadcaster);
	}

	public ErrorCode getProfile(Ref<Profile> x) { return _invoke(x, Intents.GET_PROFILE_ACTION, new ParcelableTConverter<Profile>()); }
	public ErrorCode getCalibration(Ref<Calibration> x) { return _invoke(x, Intents.GET_CALIBRATION_ACTION, new ParcelableTConverter<Calibration>()); }

	public ErrorCode getAvailableProfiles(Ref<List<Profile>> x) { return _invoke(x, Intents.GET_PROFILES_ACTION, new ParcelableTListConverter<Profile>()); }
	public ErrorCode getAvailableCalibrations(Ref<List<Calibration>> x) { return _invoke(x, Intents.GET_CALIBRATIONS_ACTION, new ParcelableTListConverter<Calibration>()); }

	public ErrorCode getIsCaptureAllowed(Ref<Boolean> x) { return _invoke(x, Intents.GET_ALLOWCAPTURE_ACTION, Intents.CONVERTER_BOOLEAN); }

	public ErrorCode getIsInspectionAllowed(Ref<Boolean> x) { return _invoke(x, Intents.GET_ALLOWINSPECTION_ACTION, Intents.CONVERTER_BOOLEAN); }

	public ErrorCode getSavedInspectionFromFCM(Activity context, IInterOpCallback<File> callback) 
	{ 
		ErrorCode errorCode = ErrorCode.TimedOut;
		Ref<Boolean> ref = new Ref<Boolean>();
		// The permission query decides the outcome: a failed query returns its own error code, a
		// false answer yields NotAvailable, and only true proceeds to the activity call.
		errorCode = getIsInspectionAllowed(ref);
		if (errorCode == ErrorCode.Success)
		{
			if (ref.item)
			{
				errorCode = _invokeActivity(context, callback, Intents.GET_SAVEDINSPECTIONFROMFCM_ACTION, 
					new IConverter<File>()
					{
						public File convert(Intent intent)
						{
							// The reply carries a file path string in the VALUE extra, which
							// becomes the File handed to the callback.
							return new File(intent.getStringExtra(Intents.VALUE));
						}
					});
			}
			else
				errorCode = ErrorCode.NotAvailable;
		}
		return errorCode;
		
	}

	public ErrorCode setProfile(Profile x) 
	{ 
		// The profile travels as the VALUE extra; setters report only the ErrorCode and read
		// nothing back from the reply.
		return _invoke(new Intent().putExtra(Intents.VALUE, x),  Intents.SET_PROFILE_ACTION ); 
	}


	public ErrorCode setCalibration(Calibration x)
	{ 
		return _invoke(new Intent().putExtra(Intents.VALUE, x),  Intents.SET_CALIBRATION_ACTION ); 
	}

	private class MicroscopeBroadcastReceiver extends BroadcastReceiver
	{
		private IMicroscopeEvents _microscopeEvents;
		
		public MicroscopeBroadcastReceiver(IMicroscopeEvents events)
		{
			_microscopeEvents = events;
		}
		
		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			String action = intent.getAction();
			// Other actions are ignored; each payload is cast from the parcelable extra to the
			// type the callback expects.
			if (action.equals(Intents.CALIBRATION_CHANGED_ACTION))
			{
				_microscopeEvents.onCalibrationChanged((Calibration) Intents.CONVERTER_PARCELABLE.convert(intent));
			}
			else if (action.equals(Intents.PROFILE_CHANGED_ACTION))
			{
				_microscopeEvents.onProfileChanged((Profile) Intents.CONVERTER_PARCELABLE.convert(intent));
			}
		}
	}
}
