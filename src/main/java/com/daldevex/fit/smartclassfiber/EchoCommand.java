package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceCommandT;
import com.daldevex.fit.devices.IInputMessageHandler;
import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnet.Ref;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends "ECH text" and lets the caller wait until the device echoes the text back. Built after
 * PowerChekEchoCommand, keyed on the echoed text.
 */
public class EchoCommand extends DeviceCommandT<String>
	implements IInputMessageHandler
{
	/**
	 * Keyed by the echo text, so identical echoes share one handle and one reply releases every
	 * waiter on it.
	 */
	private Map<String, EventWaitHandle> _waitHandles = new HashMap<String, EventWaitHandle>();
	private Object _lock = new Object();

	public EchoCommand(ISendInterfaceMessage msgSender, EventWaitHandle cancelWaitHandle)
	{
		super(SmartFiberMessageTypes.Echo, msgSender, cancelWaitHandle);
	}

	/**
	 * Sends the echo to the device and waits for it to be echoed back.
	 * @return True if the text is returned before the timeout has expired, false otherwise.
	 */
	public boolean Execute(String echo, int timeoutMS)
	{
		EventWaitHandle waitHandle;
		// The handle is registered before sending so that a reply arriving immediately still finds
		// it.
		synchronized (_lock)
		{
			waitHandle = _waitHandles.get(echo);
			if (waitHandle == null)
			{
				waitHandle = new ManualResetEvent(false);
				_waitHandles.put(echo, waitHandle);
			}
		}

		super.Execute(echo);

		// A handle whose wait times out stays in the map until a matching reply removes it.
		return waitHandle.WaitOne(timeoutMS);
	}

	/**
	 * Releases the thread waiting on the echoed text, if any. Execute(String) is inherited and
	 * does not wait.
	 */
	@Override
	protected void LastChanceHandler(Ref<InterfaceMessage> msg)
	{
		if (msg != null && msg.item != null && msg.item.getData() instanceof String)
		{
			EventWaitHandle waitHandle;
			synchronized (_lock)
			{
				waitHandle = _waitHandles.remove((String) msg.item.getData());
			}
			if (waitHandle != null)
			{
				waitHandle.Set();
			}
		}
	}
}
