/*
 * Holds the stored settings for one wavelength: a reference, three limits and an enabled flag. The
 * wavelength, reference and low-limit setters raise PropertyChanged with the property name only
 * when the value changes, while the enabled flag and the warning and high limits are set silently.
 * Equals, Clone and ToString work only on wavelength, reference and low limit.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;

import java.util.Locale;

public class StoredWavelength
{
	public StoredWavelength()
	{

		// The no-argument constructor marks all three limits as unset with NaN; the int
		// constructor leaves them at 0.0.
		_lowLimit = Double.NaN;
		_warningLimit = Double.NaN;
		_highLimit = Double.NaN;
	}

	public StoredWavelength(int wavelength)
	{
		_wavelength = wavelength;
	}

	private boolean _isEnabled;
	private int			_wavelength;

	private double _reference;
	private double _lowLimit;
	private double _warningLimit;
	private double _highLimit;

	public IEventHandlerTEvent<PropertyChangedEventArgs>	PropertyChanged	= new EventHandlerTDelegate<PropertyChangedEventArgs>();

	private void NotifyPropertyChanged(String info)
	{
		((EventHandlerTDelegate<PropertyChangedEventArgs>) PropertyChanged).Invoke(this, new PropertyChangedEventArgs(info));
	}

	public void setWavelength(int value)
	{
		if (_wavelength != value)
		{
			_wavelength = value;
			NotifyPropertyChanged("Wavelength");
		}
	}

	public int getWavelength()
	{
		return _wavelength;
	}

	public void setReference(double value)
	{
		if (_reference != value)
		{
			_reference = value;
			NotifyPropertyChanged("Reference");
		}
	}

	public double getReference()
	{
		return _reference;
	}

	public void setLowLimit(double value)
	{
		// Uses !=, so setting NaN while the field already holds NaN still counts as a change and
		// raises the event, because NaN never equals itself.
		if (_lowLimit != value)
		{
			_lowLimit = value;
			NotifyPropertyChanged("LowLimit");
		}
	}

	public double getLowLimit()
	{
		return _lowLimit;
	}

	public void setIsEnabled(boolean value)
	{
		_isEnabled = value;
	}

	public boolean IsEnabled()
	{
		return _isEnabled;
	}

	public void setHighLimit(double value)
	{
		_highLimit = value;
	}

	public double getHighLimit()
	{
		return _highLimit;
	}

	public void setWarningLimit(double value)
	{
		_warningLimit = value;
	}

	public double WarningLimit()
	{
		return _warningLimit;
	}

	public String ToString()
	{
		// Locale.US keeps a dot as the decimal separator; wavelength 1310, reference -3.5 and an
		// unset low limit give "1310, -3.50, NaN".
		return String.format(Locale.US, "%d, %2.2f, %2.2f", _wavelength, _reference, _lowLimit);
	}

	public boolean Equals(StoredWavelength other)
	{
		// Low limits also match when both are NaN, since NaN == NaN is false; other must not be
		// null.
		return (_wavelength == other._wavelength && _reference == other._reference && (_lowLimit == other._lowLimit || (Double.isNaN(_lowLimit) && Double.isNaN(other._lowLimit))));
	}

	public StoredWavelength Clone()
	{
		// Built with the no-argument constructor, so the copy's warning and high limits are NaN
		// and its enabled flag is false, whatever the source holds.
		StoredWavelength w = new StoredWavelength();
		w._wavelength = _wavelength;
		w._reference = _reference;
		w._lowLimit = _lowLimit;
		return w;
	}
}
