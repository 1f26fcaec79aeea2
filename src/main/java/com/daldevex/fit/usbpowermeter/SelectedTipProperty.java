package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.dotnet.Ref;

public class SelectedTipProperty extends DeviceProperty<Integer>
{
	public SelectedTipProperty(ISendInterfaceMessage msgSender)
	{
		super(Integer.class, "SelectedTip", OPMMessageTypes.SelectedTip, msgSender);
	}

	/**
	 * Holds the last value the caller asked for, so a failed reply can be replaced with it.
	 */
	private int _userSetValue;

	@Override
	public void RequestSetValue(Integer value)
	{
		_userSetValue = value;
		super.RequestSetValue(value);
	}

	@Override
	public boolean SetValue(int timeOut, Integer value)
	{
		_userSetValue = value;
		return super.SetValue(timeOut, value);
	}

	/**
	 * Byte replies and other message types are left unchanged.
	 */
	@Override
	protected void FirstChanceHandler(Ref<InterfaceMessage> msg)
	{
		// Selected Tip can either be a byte (if it works) or a bool false (if
		// it failed)
		if (msg.item.getMessageType() == OPMMessageTypes.SelectedTip && msg.item.getData() != null && msg.item.getData() instanceof Boolean)
		{
			if (!(boolean) msg.item.getData())
			{
				// Property failed to be set, change the message to make it look
				// like it succeeded with the user-set value
				msg.item = new InterfaceMessage(OPMMessageTypes.SelectedTip, _userSetValue);
			}
			else
			{
				// Success
				msg.item = new InterfaceMessage(OPMMessageTypes.SelectedTip, (Integer) _returnedValue);
			}
		}
	}
}
