/*
 * Mirrors the wavelength reported in each reading-values update. The constructor subscribes to the
 * reading property's MessageReceived event. Every reading stores the wavelength as the returned
 * value, marks it initialized, and raises PropertyChanged on the first reading or whenever the
 * number differs.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class WavelengthProperty extends DeviceProperty<Integer>
{
	public WavelengthProperty(ReadingValuesProperty readingValuesProp, ISendInterfaceMessage msgSender)
	{
		super(Integer.class, "Wavelength", OPMMessageTypes.Wavelength, msgSender);
		readingValuesProp.MessageReceived().AddHandler(new IActionT<EventArgsT<IReadingValues>>()
		{
			public void Invoke(EventArgsT<IReadingValues> e)
			{
				readingValuesProp_MessageReceived(e.getValue());
			}
		});
	}

	private void readingValuesProp_MessageReceived(IReadingValues readings)
	{
		int newValue = readings.getWavelength();

		_returnedValue = newValue;
		setValueInitialized(true);
		
		// The null test must come first because the cast in the next branch unboxes the old value,
		// which would throw on null. That unboxing also makes the comparison numeric: 1310 against
		// 1550 raises the event, and 1310 against 1310 does not.
		if(_oldValue == null)
		{
			PropertyChangedEventArgsT<Integer> args = new PropertyChangedEventArgsT<Integer>(getName(), _oldValue, newValue);
			_propertyChangedEvent.Invoke(this, args);
		}
		else if (newValue != (int) _oldValue)
		{
			// only invoke changed event if this is a new value because we just got a reading values update
			PropertyChangedEventArgsT<Integer> args = new PropertyChangedEventArgsT<Integer>(getName(), _oldValue, newValue);
			_propertyChangedEvent.Invoke(this, args);
		}
		// Updated on every reading, changed or not.
		_oldValue = newValue;
	}

}
