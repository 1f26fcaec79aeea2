/*
 * Read-only property for readings frozen on the meter. It intercepts FrozenReadings messages and
 * rewraps their data together with the model from the device type property before handing the
 * message to the base handler.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.devices.ReadOnlyDeviceProperty;

public class FrozenReadingsProperty
    extends ReadOnlyDeviceProperty<IReadingValues>
{
    private DeviceTypeProperty _deviceTypeProp;

    public FrozenReadingsProperty(DeviceTypeProperty deviceTypeProp, ISendInterfaceMessage msgSender)
    {
        super(IReadingValues.class, "FrozenReadings", OPMMessageTypes.FrozenReadings, msgSender);
        _deviceTypeProp = deviceTypeProp;
    }

    /**
     * Overrides Property.OnInputMessage. Wraps the frozen readings with the device type before loading the values
     * @param msg : the message from the power meter
     */
    @Override
    public void OnInputMessage(InterfaceMessage msg)
    {
        IReadingValues values;

        if (msg != null)
        {
            if (msg.getMessageType() == OPMMessageTypes.FrozenReadings)
            {
                // If the model is not known yet, it is requested and this thread sleeps 200 ms;
                // the code continues after the wait whether or not the reply has come.
                if (!_deviceTypeProp.getValueInitialized())
                {
                    _deviceTypeProp.RequestValue();

                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt only prints a trace; the wrapping still goes ahead.
                        ex.printStackTrace();
                    }
                }

                // Null data passes on unwrapped; every message, including null ones and other
                // types, still reaches the base handler.
                if (msg.getData() != null)
                {
                    values = new ReadingValuesProperty.MyReadingValues((IReadingValues) msg.getData(), _deviceTypeProp.getValue());
                    msg = new InterfaceMessage(msg.getMessageType(), values);
                }
            }
        }

        super.OnInputMessage(msg);
    }
}
