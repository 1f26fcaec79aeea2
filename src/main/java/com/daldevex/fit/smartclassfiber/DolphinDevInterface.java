package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.IMicroscopeDevInterface;

/**
 * Device interface of a microscope over an SCF stream (Wi-Fi, Bluetooth or USB). A
 * DolphinMessageProcessor parses its notifications and converts its interface messages, as for
 * PacuDeviceInterface. The connection type is read from the stream by the base class.
 */
public class DolphinDevInterface extends SCFDeviceInterfaceBase implements IMicroscopeDevInterface
{
	public DolphinDevInterface(SCFIOStream scfStream)
	{
		super(scfStream);

		DolphinMessageProcessor msgProcessor = new DolphinMessageProcessor();
		this._smartFiberMsgConverter.addNotificationProcessor(msgProcessor);
		this._smartFiberMsgConverter.addInterfaceMessageProcessor(msgProcessor);
	}
}
