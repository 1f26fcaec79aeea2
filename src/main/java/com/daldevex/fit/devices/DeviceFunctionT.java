package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.Ref;

/**
 * Represents a returning (round-trip), parameterless function on a device. 
 * 
 * @param <T> Function's return data type.
 */
public class DeviceFunctionT<T> extends DeviceMemberBase implements IDeviceFunctionT<T>
{
	public DeviceFunctionT(Object msgType, ISendInterfaceMessage msgSender)
	{
		// Passes a null cancel handle. Unlike the three-argument overload, this one does not
		// reject a null sender.
		super(msgType, msgSender, null);
	}
	
	public DeviceFunctionT(
		Object msgType,
		ISendInterfaceMessage msgSender,
		EventWaitHandle cancelWaitHandle)
	{
		super(msgType, msgSender, cancelWaitHandle);
		
		if (msgSender == null)
			throw new NullPointerException();
	}

	/**
	 * Sends the null message, without waiting for the return message.
	 */
	public void Execute()
	{
		// No wait
		this._roundTripMsgHelper.Send(0, new InterfaceMessage(this._messageType));
	}

	/**
	 * Waits for the return message.
	 * 
	 * @param timeOut how long to wait until abort
	 * @param returnValue receiver of return value if no timeout
	 * 
	 * @return boolean indicating if it's aborted, true if wait success
	 */
	public boolean ExecuteAndWait(int timeOut, Ref<T> returnValue)
	{
		// Unlike Execute, this blocks for up to timeOut and returns false if no reply arrives in
		// time.
		boolean success = this._roundTripMsgHelper.Send(timeOut, new InterfaceMessage(this._messageType));	
		
		// returnValue is written only on success and must then be non-null. After false it keeps
		// its old contents.
		if (success)
			returnValue.item = (T)this._returnedValue;
		
		return success;
	}

	/**
	 * Returns the latest return value received, default if not since last request.
	 */
	public T getLastReturnedValue() { return (T)this._returnedValue; }

	/**
	 * Indicates if the function member is executing (waiting for response/timeout)
	 */
	public boolean getIsExecuting() { return this._roundTripMsgHelper.getIsExecuting(); }
}
