/*
 * Builds the action strings for interop broadcasts and activity requests by prefixing BASE,
 * derives setter actions from getter strings, and groups the actions into a request array and an
 * event array per area. getIntentFilter turns any such array into an IntentFilter. Each converter
 * reads the single VALUE extra from a reply as one type.
 */
package com.daldevex.fit.hacks.interop;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class Intents {
	private final static String BASE = "com.daldevex.fit.interop";

	/**
	 * Replaces every "get", not just a prefix: "com.daldevex.fit.interop.getactive" becomes
	 * "com.daldevex.fit.interop.setactive". BASE holds no "get", so only the last segment changes.
	 */
	private static String GET_SETTER (String s)
	{
		return s.replace("get", "set");
	}
	
	/**
	 * Joins with a dot, so "token" becomes "com.daldevex.fit.interop.token".
	 */
	private static String INTENT (String s)
	{
		return BASE + (".") + (s);
	}
	
	/**
	 * TOKEN and VALUE are extra keys rather than actions: InterOpBroadcaster keeps its request
	 * token under TOKEN, and every converter reads its payload from VALUE.
	 */
	public static final String TOKEN = INTENT("token");
	public static final String VALUE = INTENT("value");
	public static final String START_FIBERCHEKMOBILE_SERVICE = INTENT("startfiberchekmobileservice"); 

	public static final String GET_DEVICES_ACTION = INTENT("getdevices");
	public static final String GET_ACTIVE_ACTION = INTENT("getactive");
	/**
	 * Each setter is declared after its getter, because referring by simple name to a static field
	 * declared later would not compile.
	 */
	public static final String SET_ACTIVE_ACTION = GET_SETTER(GET_ACTIVE_ACTION);
	public static final String GET_DEVICE_ACTION = INTENT("getdevice");
	public static final String SET_DEVICE_ACTION = GET_SETTER(GET_DEVICE_ACTION);
	public static final String DEVICE_ARRIVED_ACTION = INTENT("devicearrived");
	public static final String DEVICE_REMOVED_ACTION = INTENT("deviceremoved");
	public static final String DEVICE_SELECTED_ACTION = INTENT("deviceselected");
	
	/**
	 * Any of these arrays can be passed to getIntentFilter to match its whole group at once.
	 */
	public static final String[] COM_INTENTS = 
	{
		GET_DEVICES_ACTION,
		GET_ACTIVE_ACTION,
		SET_ACTIVE_ACTION,
		GET_DEVICE_ACTION,
		SET_DEVICE_ACTION
	};
	
	public static final String[] COM_EVENTS = 
	{
		DEVICE_ARRIVED_ACTION,
		DEVICE_REMOVED_ACTION,
		DEVICE_SELECTED_ACTION
	};
	
	public static final String GET_WAVELENGTHS_ACTION = INTENT("getwavelengths");
	public static final String GET_READING_ACTION = INTENT("getreading");
	public static final String GET_STOREDREADINGS_ACTION = INTENT("getstoredreadings");
	/**
	 * This action is not listed in OPM_INTENTS, so a filter built from that array does not match
	 * it; likewise GET_SAVEDINSPECTIONFROMFCM_ACTION is not in MICROSCOPE_INTENTS.
	 */
	public static final String GET_READINGFROMFCM_ACTION = INTENT("getreadingfromfcm"); 
	/**
	 * Setters with no getter constant apply GET_SETTER to an inline getter string, so
	 * "...getisref" gives "...setisref".
	 */
	public static final String SET_WAVELENGTH_ACTION = GET_SETTER(INTENT("getwavelength"));
	public static final String SET_UNITS_ACTION = GET_SETTER(INTENT("getunits"));
	public static final String SET_REFERENCE_ACTION = GET_SETTER(INTENT("getisref"));
	public static final String SET_ISAUTO_ACTION = GET_SETTER(INTENT("getisauto"));
	public static final String SET_ISFROZEN_ACTION = GET_SETTER(INTENT("getisfrozen"));
	public static final String CLEAR_STOREDREADINGS_ACTION = INTENT("clearstoredreadings");
	
	public static final String READING_RECEIVED_ACTION = INTENT("readingreceived");
	
	public static final String[] OPM_INTENTS = 
	{
		GET_WAVELENGTHS_ACTION,
		GET_READING_ACTION,
		GET_STOREDREADINGS_ACTION,
		SET_WAVELENGTH_ACTION,
		SET_UNITS_ACTION,
		SET_REFERENCE_ACTION,
		SET_ISAUTO_ACTION,
		SET_ISFROZEN_ACTION,
		CLEAR_STOREDREADINGS_ACTION
	};
	
	public static final String[] OPM_EVENTS = 
	{
		READING_RECEIVED_ACTION
	};
	
	public static final String GET_ALLOWCAPTURE_ACTION = INTENT("getallowcapture");
	public static final String GET_ALLOWINSPECTION_ACTION = INTENT("getallowinspection");
	public static final String GET_PROFILE_ACTION = INTENT("getprofile");
	public static final String GET_PROFILES_ACTION = INTENT("getprofiles");
	public static final String GET_CALIBRATION_ACTION = INTENT("getcalibration");
	public static final String GET_CALIBRATIONS_ACTION = INTENT ("getcalibrations");
	public static final String SET_PROFILE_ACTION = GET_SETTER (GET_PROFILE_ACTION);
	public static final String SET_CALIBRATION_ACTION = GET_SETTER (GET_CALIBRATION_ACTION);
	public static final String GET_SAVEDINSPECTIONFROMFCM_ACTION = INTENT("getsavedinspectionfromfcm");
	
	public static final String CALIBRATION_CHANGED_ACTION = INTENT("calibrationchanged");
	public static final String PROFILE_CHANGED_ACTION = INTENT("profilechanged");
	
	public static final String[] MICROSCOPE_INTENTS = 
	{
		GET_ALLOWCAPTURE_ACTION,
		GET_ALLOWINSPECTION_ACTION,
		GET_PROFILE_ACTION,
		GET_PROFILES_ACTION,
		GET_CALIBRATION_ACTION,
		GET_CALIBRATIONS_ACTION,
		SET_PROFILE_ACTION,
		SET_CALIBRATION_ACTION
	};
	
	public static final String[] MICROSCOPE_EVENTS = 
	{
		CALIBRATION_CHANGED_ACTION,
		PROFILE_CHANGED_ACTION
	};
	
	/**
	 * The resulting single filter matches an intent carrying any one of the listed actions.
	 */
	public static IntentFilter getIntentFilter(String[] actions)
	{
		IntentFilter filter = new IntentFilter();
		for(String action : actions) {
			filter.addAction(action);
		}
		return filter;
	}

	/**
	 * Object-typed converters like this one return null when the VALUE extra is absent.
	 */
	protected final static IConverter<List<Integer>> CONVERTER_INTEGER_LIST	= new IConverter<List<Integer>>() {
		@Override
		public List<Integer> convert(Intent o)
		{
			return o.getIntegerArrayListExtra(VALUE);
		}
	};
	
	protected final static IConverter<Integer> CONVERTER_INTEGER	= new IConverter<Integer>() {
		@Override
		public Integer convert(Intent o)
		{
			// An absent extra reads as 0 and cannot be told apart from a sent 0; the boolean and
			// double converters likewise default to false and 0.0.
			return o.getIntExtra(VALUE, 0);
		}
	};
	
	protected final static IConverter<Parcelable> CONVERTER_PARCELABLE = new IConverter<Parcelable>() {
		@Override
		public Parcelable convert(Intent o)
		{
			return o.getParcelableExtra(VALUE);
		}
	};

	protected final static IConverter<Boolean> CONVERTER_BOOLEAN = new IConverter<Boolean>() {
		@Override
		public Boolean convert(Intent o)
		{
			return o.getBooleanExtra(VALUE, false);
		}
	};

	protected final static IConverter<Double> CONVERTER_DOUBLE = new IConverter<Double>() {
		@Override
		public Double convert(Intent o)
		{
			return o.getDoubleExtra(VALUE, 0.0);
		}
	};
	
	protected final static IConverter<List<Parcelable>> CONVERTER_PARCELABLE_LIST = new IConverter<List<Parcelable>>() {
		@Override
		public List<Parcelable> convert(Intent o)
		{
			return o.getParcelableArrayListExtra(VALUE);
		}
	};
	
	protected final static IConverter<Serializable> CONVERTER_SERIALIZABLE = new IConverter<Serializable>() {
		@Override
		public Serializable convert(Intent o)
		{
			return o.getSerializableExtra(VALUE);
		}
	};
}
