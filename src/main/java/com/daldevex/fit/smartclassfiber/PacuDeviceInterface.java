/*
 * Wraps a combined, network or serial Pacu stream as an SCF device interface, adding a Dolphin
 * message processor for both notifications and interface messages. Messages sent and received are
 * echoed to trace events. After a reconnect it tracks the new stream, so connection-type queries
 * and events follow whichever stream is current.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public class PacuDeviceInterface extends PacuDeviceInterfaceBase implements IPacuDeviceInterface
{
	/**
	 * Set only in OnReconnected and cleared in Disconnect. getConnectionType and
	 * ConnectionTypeChanged go through it, or through the initial stream before any reconnect.
	 */
	private IPacuStream _pacuStream;

	// Serial number optional
	public String _serialNumber;

	EventHandlerTDelegate<DeviceMessageEventArgs> _traceSendMessagesEvent = new EventHandlerTDelegate<DeviceMessageEventArgs>();
	EventHandlerTDelegate<DeviceMessageEventArgs> _traceReceivedMessagesEvent = new EventHandlerTDelegate<DeviceMessageEventArgs>();

	protected PacuDeviceInterface(PacuIOStream pacuStream) {
		super(pacuStream);
		// Runs after the base constructor, so this label replaces the one PacuDeviceInterfaceBase
		// set.
		this._modelInfo = "WIFI/USB-Pacu";

		// The same processor instance is registered for both notifications and interface messages,
		// so one object handles both kinds.
		DolphinMessageProcessor msgProcessor = new DolphinMessageProcessor();
		this._smartFiberMsgConverter.addNotificationProcessor(msgProcessor);
		this._smartFiberMsgConverter.addInterfaceMessageProcessor(msgProcessor);
	}
	
	protected PacuDeviceInterface(PacuNetworkStream networkStream) {
		super(networkStream);
		this._modelInfo = "WIFI-Pacu";

		DolphinMessageProcessor msgProcessor = new DolphinMessageProcessor();
		this._smartFiberMsgConverter.addNotificationProcessor(msgProcessor);
		this._smartFiberMsgConverter.addInterfaceMessageProcessor(msgProcessor);
	}

	protected PacuDeviceInterface(PacuSerialStream serialStream) {
		super(serialStream);
		this._modelInfo = "USB-Pacu";

		DolphinMessageProcessor msgProcessor = new DolphinMessageProcessor();
		this._smartFiberMsgConverter.addNotificationProcessor(msgProcessor);
		this._smartFiberMsgConverter.addInterfaceMessageProcessor(msgProcessor);
	}

	public IEventHandlerTEvent<DeviceMessageEventArgs> TraceReceivedMessages() {
		return _traceReceivedMessagesEvent;
	}

	public IEventHandlerTEvent<DeviceMessageEventArgs> TraceSendMessages() {
		return _traceSendMessagesEvent;
	}

	/**
	 * The trace fires only after the base class has handled the outgoing message, and wraps the
	 * message in fresh event args.
	 */
	@Override protected void msgProcessor_DeviceMessageReady(Object sender, DeviceMessageEventArgs e) {
		super.msgProcessor_DeviceMessageReady(sender, e);
		_traceSendMessagesEvent.Invoke(this, new DeviceMessageEventArgs(e.getMessage()));	
	}

	/**
	 * Trace listeners see each incoming message before the base class processes it.
	 */
	@Override protected void inAdapter_DeviceMessageReceived(Object sender, DeviceMessageEventArgs e) {
		_traceReceivedMessagesEvent.Invoke(this, e);
		super.inAdapter_DeviceMessageReceived(sender, e);
	}

	@Override protected void OnReconnected(IDeviceIOStream disconnectedStream, IDeviceIOStream connectedStream) {
		super.OnReconnected(disconnectedStream, connectedStream);
		// The new stream must implement IPacuStream, or this cast throws.
		_pacuStream = (IPacuStream)connectedStream;
	}

	/**
	 * Only a stream taken over in OnReconnected is disposed and cleared here. Afterwards
	 * currentPacuStream falls back to the initial _ioStream.
	 */
	@Override public void Disconnect() {
		super.Disconnect();
		if (_pacuStream != null) {
			_pacuStream.Dispose();
			_pacuStream = null;
		}
	}

	private IPacuStream currentPacuStream() {
		// Before any reconnect, or after Disconnect, the constructor's stream is used, so it must
		// also implement IPacuStream.
		return _pacuStream != null ? _pacuStream : (IPacuStream)this._ioStream;
	}

	public ConnectionType getConnectionType() {
		return currentPacuStream().getConnectionType();
	}

	public IEventHandlerTEvent<EventArgsT<ConnectionType>> ConnectionTypeChanged() {
		return currentPacuStream().ConnectionTypeChanged();
	}
	
	/**
	 * Returns true unconditionally, regardless of stream or state.
	 */
	public boolean getPerformUnlock()
	{
		return true;
	}

	public void setSerialNumber(String value)
	{
		this._serialNumber = value;
	}

	public String getSerialNumber()
	{
		return this._serialNumber;
	}
	
	public void Dispose()
	{
		// Closes the underlying stream before the base dispose runs.
		this._ioStream.Close();
		super.Dispose();
	}
}
