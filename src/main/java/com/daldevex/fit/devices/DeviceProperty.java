package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventWaitHandle;

/// <summary>
/// <para>Class: DeviceProperty</para>
/// <para>This class represents a controllable device property.&nbsp; Value changes
/// can be sent to a device.</para>
/// </summary>
/// <typeparam name="T">Type of the property value</typeparam>
public class DeviceProperty<T> extends ReadOnlyDeviceProperty<T> implements IDeviceProperty<T> {
	/**
	 * Writes share the message type and the RoundTripMessageHelper used for reads.
	 */
	public DeviceProperty(Class<T> type, String name, Object messageType, ISendInterfaceMessage msgSender) {
		super(type, name, messageType, msgSender);
	}

	public DeviceProperty(Class<T> type, String name, Object messageType, ISendInterfaceMessage msgSender,
			EventWaitHandle cancelWaitHandle) {
		super(type, name, messageType, msgSender, cancelWaitHandle);
	}

	///
	/// Method: RequestSetValue.
	///
	/// This method submits a SetValue request to the device by transmitting
	/// a value change notification.
	/// <param name="newValue">The new value to set.</param>
	///
	public void RequestSetValue(T newValue) {
		// Sends with a zero timeout and discards the result, unlike SetValue, which returns
		// whether the round trip succeeded.
		_roundTripMsgHelper.Send(0, new InterfaceMessage(_messageType, newValue));
	}

	///
	/// Method: SetValue.
	///
	/// This method submits a SetValue request to the device by transmitting
	/// a value change notification.
	/// <param name="timeOut">The amount of time to wait for a SetValue response.</param>
	/// <param name="newValue">The value to set.</param>
	/// <returns>The result of the round trip send.</returns>
	///
	public boolean SetValue(int timeOut, T newValue) {
		return _roundTripMsgHelper.Send(timeOut, new InterfaceMessage(_messageType, newValue));
	}
}
