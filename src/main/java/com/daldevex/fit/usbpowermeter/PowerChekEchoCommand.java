package com.daldevex.fit.usbpowermeter;

import android.util.Base64;

import com.daldevex.fit.devices.DeviceCommandT;
import com.daldevex.fit.devices.IInputMessageHandler;
import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.Ref;

import java.util.HashMap;
import java.util.Map;

public class PowerChekEchoCommand extends DeviceCommandT<byte[]>
	implements IInputMessageHandler
{
	/**
	 * Keyed by the Base64 text of the echo bytes, so identical payloads share one handle and one
	 * reply releases every waiter on it.
	 */
	private Map<String, EventWaitHandle> _waitHandles = new HashMap<String, EventWaitHandle>();
	private Object _lock = new Object();

	/**
	 * Constructs a new PowerChekEchoCommand instance.
	 */
	public PowerChekEchoCommand(ISendInterfaceMessage msgSender)
	{
		super( OPMMessageTypes.Echo, msgSender );
	}
	public PowerChekEchoCommand(ISendInterfaceMessage msgSender, EventWaitHandle cancelWaitHandle)
	{
		super(OPMMessageTypes.Echo, msgSender, cancelWaitHandle);
	}

	/**
	 * Sends the echo to the device and waits, without a timeout, for it to
	 * be echoed back.
	 */
	@Override
	public void Execute( byte[] echo )
	{
		this.Execute( echo, -1 );
	}

	/**
	 * Sends the echo to the device and waits for it to be echoed back.
	 * @param echo A nonce
	 * @param timeoutMS The amount of time in milliseconds to wait for the
	 * message to be returned.
	 * @return True if the nonce is returned before the timeout has expired,
	 * false otherwise.
	 */
	public boolean Execute( byte[] echo, int timeoutMS )
	{
		boolean returnValue;
		EventWaitHandle waitHandle;
		// The handle is registered before sending so that a reply arriving immediately still finds
		// it.
		synchronized (_lock)
		{
			String echoStr = Base64.encodeToString(echo, Base64.NO_WRAP);
			waitHandle = _waitHandles.get(echoStr);
			if (waitHandle == null)
			{
				waitHandle = new ManualResetEvent(false);
				_waitHandles.put(echoStr, waitHandle);
			}
		}

		super.Execute( echo );

		// A handle whose wait times out stays in the map until a matching reply removes it.
		returnValue = waitHandle.WaitOne( timeoutMS );

		return returnValue;
	}

	/**
	 * Looks up the wait handle registered for the data carried by the
	 * message and releases the thread waiting on it.
	 * <p/>
	 * The calling thread always has to initialize whatever objects the
	 * handling thread will be using, so the wait handles are guarded by a
	 * lock.
	 */
	@Override
	protected void LastChanceHandler( Ref<InterfaceMessage> msg )
	{
		// only byte data can be an echo
		if( msg != null && msg.item != null && msg.item.getData() != null
		&& msg.item.getData() instanceof byte[] )
		{
			String echoStr = Base64.encodeToString((byte[])msg.item.getData(), Base64.NO_WRAP);
			EventWaitHandle waitHandle;
			// Get and remove happen under the lock, so each handle is set by at most one reply. A
			// repeated echo later gets a fresh handle.
			synchronized (_lock)
			{
				waitHandle = _waitHandles.get(echoStr);
				_waitHandles.remove(echoStr);
			}
			if (waitHandle !=  null)
			{
				waitHandle.Set();
			}
		}
	}
}
