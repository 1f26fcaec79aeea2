package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventWaitHandle;

/**
 * Represents a non-returning, one-parameter command on a device. 
 */
public class DeviceCommandT<T> extends DeviceMemberBase implements IDeviceCommandT<T>
{
	/**
	 * Like DeviceCommand, except the message carries the parameter as its data. Execute sends with
	 * timeout 0, so it never waits for a reply.
	 */
	public DeviceCommandT(Object msgType, ISendInterfaceMessage msgSender)
	{
		super(msgType, msgSender);
	}
	
	public DeviceCommandT(
		Object msgType,
		ISendInterfaceMessage msgSender,
		EventWaitHandle cancelWaitHandle)
	{
		super(msgType, msgSender, cancelWaitHandle);
	}

	/**
	 * Send the InterfaceMessage containing given parameter, indicating execution
	 * of the command.
	 *
	 * @param param a parameter for the command
	 */
	public void Execute(T param)
	{
		// No wait
		_roundTripMsgHelper.Send(0, new InterfaceMessage(this._messageType, param));	
	}

	/**
	 * Indicates if the command member is executing (waiting for response/timeout)
	 */
	public boolean getIsExecuting() { return _roundTripMsgHelper.getIsExecuting(); }
}
