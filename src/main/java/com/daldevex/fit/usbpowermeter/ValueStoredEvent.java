/*
 * Raises the value-stored event after rewrapping the reported reading with the device type; if
 * that type has not been received yet, it is requested first and the thread waits 200 ms.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceEvent;
import com.daldevex.fit.devices.InterfaceMessage;

public class ValueStoredEvent extends DeviceEvent<IReadingValues>
{
	private DeviceTypeProperty _deviceTypeProp;

	public ValueStoredEvent(DeviceTypeProperty deviceTypeProp)
	{
		super(OPMMessageTypes.ValueStored);
		_deviceTypeProp = deviceTypeProp;
	}

	@Override
	public void OnInputMessage(InterfaceMessage msg)
	{
		if (msg != null && msg.getMessageType() == OPMMessageTypes.ValueStored)
		{
			// need device type to parse the passed in reading - this will
			// result in an extra message support.
			if (!_deviceTypeProp.getValueInitialized())
			{
				_deviceTypeProp.RequestValue();

				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			// The data is cast to IReadingValues and placed in a new message, so handlers
			// downstream see the wrapped reading rather than the raw one.
			IReadingValues values = new ReadingValuesProperty.MyReadingValues((IReadingValues) msg.getData(), _deviceTypeProp.getValue());
			msg = new InterfaceMessage(msg.getMessageType(), values);
		}

		super.OnInputMessage(msg);
	}

}
