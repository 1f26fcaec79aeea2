/*
 * Keeps the meter's auto-wavelength flag as a Boolean device property tied to the SetAutoWaveMode
 * message type, taking its value from every reading-values message instead of a reply of its own.
 * The constructor hooks the reading-values property's MessageReceived event, and each message
 * stores the flag, marks the property initialized and raises PropertyChanged only when the flag is
 * new or has flipped.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class AutoWavelengthModeProperty extends DeviceProperty<Boolean>
{
    public AutoWavelengthModeProperty(ReadingValuesProperty readingValuesProp, ISendInterfaceMessage msgSender)
    {
        super(Boolean.class, "AutoWavelengthMode", OPMMessageTypes.SetAutoWaveMode, msgSender);
        readingValuesProp.MessageReceived().AddHandler(new IActionT<EventArgsT<IReadingValues>>() { public void Invoke(EventArgsT<IReadingValues> item) { readingValuesProp_MessageReceived(item.getValue()); } });
    }


    private void readingValuesProp_MessageReceived(IReadingValues readings)
    {
        boolean newValue = readings.getIsAutoWavelength();
        _returnedValue = newValue;
        setValueInitialized(true);

        // The first reading always raises the event, with a null old value.
        if (_oldValue == null)
        {
            PropertyChangedEventArgsT<Boolean> args = new PropertyChangedEventArgsT<Boolean>(getName(), _oldValue, newValue);
            _propertyChangedEvent.Invoke(this, args);
        }
        else if (newValue != _oldValue.booleanValue())
        {
            PropertyChangedEventArgsT<Boolean> args = new PropertyChangedEventArgsT<Boolean>(getName(), _oldValue, newValue);
            _propertyChangedEvent.Invoke(this, args);
        }

        _oldValue = newValue;
    }
}
