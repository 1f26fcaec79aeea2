package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventWaitHandle;

/**
 * Represents a non-returning, parameterless command on a device. 
 */
public class DeviceCommand extends DeviceMemberBase implements IDeviceCommand
{
	/**
	 * Commands do not wait for a reply: Execute sends a message with no data and timeout 0.
	 */
	public DeviceCommand(Object msgType, ISendInterfaceMessage msgSender)
	{
		super(msgType, msgSender);
	}
	
	public DeviceCommand(
		Object msgType,
		ISendInterfaceMessage msgSender,
		EventWaitHandle cancelWaitHandle)
	{
		super(msgType, msgSender, cancelWaitHandle);
	}

	/**
	 * Sends the null message, indicating execution of the command.
	 */
	public void Execute()
	{
		// No wait
		_roundTripMsgHelper.Send(0, new InterfaceMessage(_messageType));
	}

	/**
	 * Indicates if the command member is executing (waiting for response/timeout)
	 */
	public boolean getIsExecuting() { return _roundTripMsgHelper.getIsExecuting(); }
}
