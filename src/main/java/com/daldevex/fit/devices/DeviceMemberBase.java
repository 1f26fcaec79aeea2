package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventResetMode;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.SpecificEqualityComparer;

/// <summary>
/// <para>Class: DeviceMemberBase</para>
/// <para>This class implements the base functionality of a device member.&nbsp; It is
/// the base class for DeviceProperty,&nbsp; ReadOnlyDeviceProperty and DeviceAction.&nbsp; </para>
/// </summary>
public abstract class DeviceMemberBase {
	protected EventWaitHandle _responseWaitHandle;
	protected EventWaitHandleRegistry _responseRegistry;
	protected EventWaitHandle _cancelWaitHandle;

	protected Object _messageType;
	protected ISendInterfaceMessage _msgSender;
	protected RoundTripMessageHelper _roundTripMsgHelper;

	protected Object _returnedValue;

	protected DeviceMemberBase(Object msgType, ISendInterfaceMessage msgSender) {
		this(msgType, msgSender, null);
	}

	protected DeviceMemberBase(Object msgType, ISendInterfaceMessage msgSender, EventWaitHandle cancelWaitHandle) {
		_responseWaitHandle = new EventWaitHandle(false, EventResetMode.ManualReset);
		_responseRegistry = new EventWaitHandleRegistry();
		// The response handle is itself in the registry, so one Set of the registry signals it
		// together with every extra registered handle.
		_responseRegistry.Add(_responseWaitHandle);
		_cancelWaitHandle = cancelWaitHandle;

		_messageType = msgType;
		_msgSender = msgSender;
		_roundTripMsgHelper = new RoundTripMessageHelper(msgSender, _responseWaitHandle, _cancelWaitHandle);
	}

	public Object getMessageType() {
		return _messageType;
	}

	///
	/// Method: OnInputMessage.
	///
	/// This method stores the data of a matching message and signals the registered wait handles.
	/// 
	/// <param name="msg">InterfaceMessage.</param>
	///
	public void OnInputMessage(InterfaceMessage msg) {
		Ref<InterfaceMessage> mref = new Ref<InterfaceMessage>(msg);
		// FirstChanceHandler runs for every message. Only messages with this member's type go on
		// to store data, signal and reach LastChanceHandler.
		FirstChanceHandler(mref);

		if (SpecificEqualityComparer.Instance.Equals(_messageType, msg.getMessageType())) {
			// The data is stored before signalling, so a waiter woken by Set reads this message's
			// value, as FirstChanceHandler may have replaced it.
			_returnedValue = mref.item.getData();

			_responseRegistry.Set();

			LastChanceHandler(mref);
		}
	}

	protected void FirstChanceHandler(Ref<InterfaceMessage> msg) {
	}

	protected void LastChanceHandler(Ref<InterfaceMessage> msg) {
	}

	protected boolean ExecuteAndWait(int timeOut, Object param, Ref<Object> returnValue) {
		// Cleared first so that a failed send leaves null rather than a stale value.
		returnValue.item = null;
		boolean success = _roundTripMsgHelper.Send(timeOut, new InterfaceMessage(_messageType, param));
		if (success)
			returnValue.item = _returnedValue;

		return success;
	}

	/// <summary> 
	/// Adds an event wait handle to the internal registry for use when reading properties. 
	/// </summary> 
	/// <param name="h">Wait handle to add</param>
	public void RegisterWaitHandle(EventWaitHandle h) {
		_responseRegistry.Add(h);
	}

	/// <summary> 
	/// Removes an event wait handle from the internal registry for use when reading properties. 
	/// </summary> 
	/// <param name="h">Wait handle to remove</param>
	public void UnregisterWaitHandle(EventWaitHandle h) {
		_responseRegistry.Remove(h);
	}
}
