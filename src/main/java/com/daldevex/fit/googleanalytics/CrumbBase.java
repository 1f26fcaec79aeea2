/*
 * Base class for analytics breadcrumbs. The constructor captures the crumb type, the location
 * reported by LocationProvider, and the phone model and OS release, storing each under a short key
 * in a map. Subclasses add their own keys to the same map, and toString flattens it into
 * tilde-joined key_value pairs.
 */
package com.daldevex.fit.googleanalytics;

import android.location.Location;
import android.os.Build;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.location.LocationProvider;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 * Anything that applies to all breadcrumbs should be put in the constructor of this class.
 */
abstract class CrumbBase implements ICrumb
{
	/**
	 * Stays true unless a subclass clears it, as CrumbDevice does for a null device.
	 */
	public boolean IsValid = true;
	public CrumbType Type;
	public Location Location;
	public String Model;
	public String Version;
	protected HashMap<String, String> _dictionary;

	public CrumbBase(CrumbType type)
	{
		this.Type = type;
		this.Location = LocationProvider.getLocationProvider().getAsynchLocation();
		Model = Build.MODEL;
		Version = Build.VERSION.RELEASE;
		_dictionary = new HashMap<String, String>();
		DecimalFormat latLongDecimal = new DecimalFormat("#.####");
		
		String latitude = "NA";
		String longitude = "NA";
		String altitude = "NA";
		if (this.Location != null)
		{
			// Locale.US keeps the decimal point a period, so it can't clash with the commas in
			// loc. Example: 45.123456 becomes 45.1235, and an altitude of 87.9 becomes 87.
			DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
			df.applyPattern("#.####");
			latitude = df.format(this.Location.getLatitude());
			longitude = df.format(this.Location.getLongitude());
			altitude = (this.Location.getAltitude() == 0) ? "NA" : String.valueOf((int)this.Location.getAltitude());
		}
		
		long timeSinceEpoch = new Date().getTime();
		_dictionary.put("tim", String.valueOf(timeSinceEpoch));
		_dictionary.put("typ", Type.toString());
		_dictionary.put("dmod", Model); // device model
		_dictionary.put("dver", Version); // device version
		_dictionary.put("loc", String.format(Locale.US, "%s,%s,%s", latitude, longitude, altitude));
		
	}
   

	/*
	 * Custom parameters are delimited using the tilde character ("~") except for the last custom parameter.
	 */
	public String toString()
	{
		String crumbString = "";
		int count = _dictionary.size();
		// HashMap order is unspecified, so pairs can come out in any order. The countdown leaves
		// no tilde after the last pair, as in typ_Image~tim_12345.
		for(Map.Entry<String, String> entry: _dictionary.entrySet()) 
		{
			crumbString += String.format("%s_%s", entry.getKey(), escape(entry.getValue()));
			if (--count > 0)
			{
				crumbString += "~";
			}
		}

		return crumbString;
	}
	
	public static String escape(String value)
	{
		return Utils.IsNullOrEmpty(value) ? "NA" : value;
	}
    
    public CrumbType getType()
    {
    	return Type;
    }
    
    public boolean getIsValid()
    {
    	return IsValid;
    }
    
	/**
	 * Element i sets bit i, so {true, false, true, false} gives 5. Java masks shift counts to 5
	 * bits, so only the first 32 elements get distinct bits.
	 */
	protected int convertBooleanArrayToInt(boolean[] bitfield) {
		int integer = 0;
		int numberOfbits = bitfield.length;
		for (int shift = 0; shift < numberOfbits; shift++) {
			if (bitfield[shift]) {
				integer |= (1 << shift);
			}
		}
		return integer;
	}
}
