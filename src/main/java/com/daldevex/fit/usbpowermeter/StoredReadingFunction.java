/*
 * Intercepts replies to a stored-value request and rewraps their reading data with the device
 * type, which is needed to interpret the reading, before the base function handles the message.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceFunctionTP;
import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessage;

public class StoredReadingFunction extends DeviceFunctionTP<IReadingValues, Byte>
{
	private DeviceTypeProperty _deviceTypeProp;

	public StoredReadingFunction(DeviceTypeProperty deviceTypeProp, ISendInterfaceMessage msgSender)
	{
		super(OPMMessageTypes.RequestStoredValue, msgSender);
		_deviceTypeProp = deviceTypeProp;
	}

	@Override
	public void OnInputMessage(InterfaceMessage msg)
	{
		if (msg != null && msg.getMessageType() == OPMMessageTypes.RequestStoredValue)
		{
			// need device type to parse the passed in reading - this will
			// result in an extra message support.
			if (!_deviceTypeProp.getValueInitialized())
			{
				// If the device type is still unknown, it is requested and the thread waits a
				// fixed 200 ms for the reply before parsing.
				_deviceTypeProp.RequestValue();
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (msg.getData() != null)
			{
				IReadingValues values = new ReadingValuesProperty.MyReadingValues((IReadingValues) msg.getData(), _deviceTypeProp.getValue());
				msg = new InterfaceMessage(msg.getMessageType(), values);
			}
		}

		// Messages of other types, and stored-value messages with null data, reach the base class
		// exactly as received.
		super.OnInputMessage(msg);
	}

}
