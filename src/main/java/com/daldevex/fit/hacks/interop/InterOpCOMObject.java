/*
 * Serves as the process-wide entry point to the interop channel. One shared instance wraps an
 * InterOpBroadcaster built from the Application context. It answers device queries and commands
 * through the base class's _invoke helpers. It also hands out lazily created OPM and microscope
 * objects that reuse the same broadcaster. Each call to getInstance or to those getters replaces
 * the previously registered event receiver with one bound to the newly supplied callback, so only
 * the latest listener of each kind receives events.
 */
package com.daldevex.fit.hacks.interop;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.daldevex.fit.hacks.interop.interfaces.IDeviceEvents;
import com.daldevex.fit.hacks.interop.interfaces.IInterOpCOMObject;
import com.daldevex.fit.hacks.interop.interfaces.IInterOpMicroscope;
import com.daldevex.fit.hacks.interop.interfaces.IInterOpOPM;
import com.daldevex.fit.hacks.interop.interfaces.IMicroscopeEvents;
import com.daldevex.fit.hacks.interop.interfaces.IOPMEvents;
import com.daldevex.fit.hacks.interop.structs.DeviceDescription;
import com.daldevex.fit.hacks.interop.structs.ErrorCode;
import com.daldevex.fit.hacks.interop.structs.UserInfo;

import java.util.List;

public class InterOpCOMObject extends InterOpObjectBase implements IInterOpCOMObject
{
	/**
	 * Singleton created on the first getInstance call; later calls reuse it and ignore their
	 * context argument.
	 */
	private static InterOpCOMObject _COMObject;

	private InterOpOPM _opm;
	private InterOpMicroscope _microscope;

	protected InterOpCOMObject(Application context)
	{
		super(new InterOpBroadcaster(context));
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances; both arguments are
	 * checked before the singleton is touched, so a null argument throws without replacing the
	 * current device callback.
	 */
	public static synchronized IInterOpCOMObject getInstance(Application context, IDeviceEvents deviceEvents)
	{
		if (context == null)
			throw new RuntimeException("InterOpCOMObject must be passed a non-null Application context.");
		if (deviceEvents == null)
			throw new RuntimeException("InterOpCOMObject must be passed a non-null IDeviceEvents interface.");
		
		if (InterOpCOMObject._COMObject == null)
		{
			InterOpCOMObject._COMObject = new InterOpCOMObject(context);	
		}
		
		// Runs on every call, not only on creation, so the caller's callback supersedes the one
		// registered by any earlier caller.
		InterOpCOMObject._COMObject.setCallback(deviceEvents);
		
		return _COMObject;
	}

	public ErrorCode getAvailableDevices(Ref<List<DeviceDescription>> x) { return _invoke(x, Intents.GET_DEVICES_ACTION, new ParcelableTListConverter<DeviceDescription>()); }

	public ErrorCode getDevice(Ref<DeviceDescription> x) { return _invoke(x, Intents.GET_DEVICE_ACTION, new ParcelableTConverter<DeviceDescription>()); }

	public ErrorCode getIsInterOpActive(Ref<Boolean> x) { return _invoke(x, Intents.GET_ACTIVE_ACTION, Intents.CONVERTER_BOOLEAN); }

	public ErrorCode setDevice(DeviceDescription x)
	{ 
		  Intent intent = new Intent().putExtra(Intents.VALUE, x);
	      return _invoke(intent, Intents.SET_DEVICE_ACTION); 
	}

	public ErrorCode enableInterOp()
	{ 
		// If this start step fails, its error code is returned directly and the active-state query
		// is skipped.
		ErrorCode errorCode = _broadcaster.StartFiberChekMOBILE();
		if (errorCode == ErrorCode.Success)
		{
			// Query the active state so the result reflects whether the connection responds
			Ref<Boolean> ref = new Ref<Boolean>();
			errorCode = getIsInterOpActive(ref);
		}

		return errorCode; 
	}

	public ErrorCode getUserInfo(Ref<UserInfo> x) { throw new RuntimeException("Not implemented!");}
	public ErrorCode setUserInfo(UserInfo x) { throw new RuntimeException("Not implemented!");}

	public synchronized IInterOpOPM getInterOpOPM(IOPMEvents callback)
	{
		if (callback == null)
		{
			throw new RuntimeException("getInterOpOPM must be passed a non-null IOPMEvents interface.");
		}

		if (_opm == null)
		{
			// Created once and then shared; later calls only swap its callback, so an earlier
			// caller's IOPMEvents stops receiving readings.
			_opm = new InterOpOPM(_broadcaster);			
		}
		_opm.setCallback(callback);
			
		return _opm;
	}

	public synchronized IInterOpMicroscope getInterOpMicroscope(IMicroscopeEvents callback)
	{
		if (callback == null)
		{
			throw new RuntimeException("getInterOpMicroscope must be passed a non-null IMicroscopeEvents interface.");
		}

		if (_microscope == null)
		{
			_microscope = new InterOpMicroscope(_broadcaster);			
		}

		_microscope.setCallback(callback);
		
		return _microscope;
	}

	/**
	 * Unregisters any previous receiver before registering a new one filtered to COM_EVENTS; the
	 * registration also refreshes the token that subsequent requests carry.
	 */
	protected void setCallback(IDeviceEvents deviceEvents)
	{
		_clearCallback();
		_eventReceiver = new DeviceBroadcastReceiver(deviceEvents);
		IntentFilter filter = Intents.getIntentFilter(Intents.COM_EVENTS);
		_registerCallback(_eventReceiver, filter);
	}

	private class DeviceBroadcastReceiver extends BroadcastReceiver
	{
		private IDeviceEvents _deviceEvents;

		public DeviceBroadcastReceiver(IDeviceEvents events)
		{
			_deviceEvents = events;		
		}

		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			String action = intent.getAction();
			// Actions matching none of the three branches are ignored; each matched payload is
			// cast to DeviceDescription from the parcelable extra.
			if (action.equals(Intents.DEVICE_ARRIVED_ACTION))
			{
				_deviceEvents.onDeviceArrived((DeviceDescription) Intents.CONVERTER_PARCELABLE.convert(intent));
			}
			else if (action.equals(Intents.DEVICE_REMOVED_ACTION))
			{
				_deviceEvents.onDeviceRemoved((DeviceDescription) Intents.CONVERTER_PARCELABLE.convert(intent));
			}
			else if (action.equals(Intents.DEVICE_SELECTED_ACTION))
			{
				_deviceEvents.onDeviceSelected((DeviceDescription) Intents.CONVERTER_PARCELABLE.convert(intent));
			}
		}
	}
}
