/*
 * Keeps the reference-mode flag in step with the reading-values stream. The constructor subscribes
 * to the reading property's MessageReceived event. Each incoming reading stores the flag as the
 * returned value, marks it initialized, and raises PropertyChanged on the first reading or when
 * the flag flips.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class RefModeProperty extends DeviceProperty<Boolean>
{
	public RefModeProperty(ReadingValuesProperty readingValuesProp, ISendInterfaceMessage msgSender)
	{
		super(Boolean.class, "IsRefMode", OPMMessageTypes.IsRefMode, msgSender);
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
		
		boolean newValue = readings.getIsRefMode();

		_returnedValue = newValue;
		setValueInitialized(true);
		
		// A null old value means no reading has arrived yet, so the first reading always raises
		// the event.
		if(_oldValue == null)
		{
			PropertyChangedEventArgsT<Boolean> args = new PropertyChangedEventArgsT<Boolean>(getName(), _oldValue, newValue);
			_propertyChangedEvent.Invoke(this, args);
		}
		else if (newValue != (boolean) _oldValue)
		{
			// only invoke changed event if this is a new value because we just got a reading values update
			PropertyChangedEventArgsT<Boolean> args = new PropertyChangedEventArgsT<Boolean>(getName(), _oldValue, newValue);
			_propertyChangedEvent.Invoke(this, args);
		}

		// Recorded after the comparison so the next reading is checked against this one.
		_oldValue = newValue;
	}

}
