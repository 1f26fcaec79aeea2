/*
 * Device interface over an OPMIOStream that installs HIDMessageConverter as its converter.
 */
package com.daldevex.fit.usbpowermeter;

public class OPMDevInterface extends OPMDeviceInterfaceBase implements IOPMDeviceInterface
{
	public OPMDevInterface(OPMIOStream ioStream)
	{
		super(ioStream);
		_hidMsgConverter = new HIDMessageConverter();
	}
}
