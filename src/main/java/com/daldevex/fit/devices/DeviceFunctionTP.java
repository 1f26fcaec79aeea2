package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.Ref;

/**
 * Represents a returning (round-trip), one-parameter function on a device. 
 * 
 * @param <TReturn> Function's return data type.
 * @param <TParam> Function's sole parameter data type.
 */
public class DeviceFunctionTP<TReturn, TParam> extends DeviceMemberBase implements IDeviceFunctionTP<TReturn, TParam>
{
	public DeviceFunctionTP(Object msgType, ISendInterfaceMessage msgSender)
	{
		super(msgType, msgSender);
	}
	
	public DeviceFunctionTP(
		Object msgType,
		ISendInterfaceMessage msgSender,
		EventWaitHandle cancelWaitHandle)
	{
		super(msgType, msgSender, cancelWaitHandle);
	}
	
	/**
	 * Sends the given parameter as message data, without waiting for the
	 * return message.
	 *
	 * @param param a parameter
	 */
	public void Execute(TParam param)
	{
		// No wait
		_roundTripMsgHelper.Send(0, new InterfaceMessage(_messageType, param));
	}
	
	/**
	 * Sends the given parameter as message data, and waits for the return message.
	 * 
	 * @param timeOut how long to wait until abort
	 * @param returnValue receiver of return value if no timeout
	 * @param param a parameter
	 * 
	 * @return boolean indicating if it's aborted, true if wait success
	 */
	public boolean ExecuteAndWait(int timeOut, Ref<TReturn> returnValue, TParam param)
	{
		// The same round trip as DeviceFunctionT, but the parameter travels as message data.
		// timeOut bounds the wait.
		boolean success = _roundTripMsgHelper.Send(timeOut, new InterfaceMessage(_messageType, param));
		
		// On false, returnValue is left untouched. On true, it must be non-null and receives
		// _returnedValue, cast to TReturn without a check.
		if (success)
			returnValue.item = (TReturn)_returnedValue;
		
		return success;
	}

	/**
	 * Returns the latest return value received, default if not since last request.
	 */
	public TReturn getLastReturnedValue() { return (TReturn)_returnedValue; }

	/**
	 * Indicates if the function member is executing (waiting for response/timeout)
	 */
	public boolean getIsExecuting() { return _roundTripMsgHelper.getIsExecuting(); }
}
