package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceIOStream;
import com.daldevex.fit.devices.IDeviceInterface;
import com.daldevex.fit.dotnet.ExceptionEventArgs;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public interface IPacuDeviceInterface extends IDeviceInterface
{
	
	public IEventHandlerTEvent<DeviceMessageEventArgs> TraceReceivedMessages();
	public IEventHandlerTEvent<DeviceMessageEventArgs> TraceSendMessages();

	   public String getSerialNumber();
	   public void setSerialNumber(String value);
	    /// <summary>
	    /// Occurs when the device has been reconnected.
	    /// </summary>
	    public IEventHandlerEvent Reconnected();

	    /// <summary>
	    /// Flag to indicate that the device should first be unlocked on connect.
	    /// </summary>
	    public boolean getPerformUnlock();
	    

  
	    /// <summary>
	    /// Occurs when an input processing exception occurs.  The input processing chain is stopped and
	    /// the connection should be reset.
	    /// </summary>
	    public IEventHandlerTEvent<ExceptionEventArgs> InputProcException();

	    /// <summary>
	    /// Occurs when an output processing exception occurs.  The output processing chain is stopped and
	    /// the connection should be reset.
	    /// </summary>
	    public IEventHandlerTEvent<ExceptionEventArgs> OutputProcException();


	    /// <summary>
	    /// Reconnects to an active connection set.
	    /// </summary>
	    /// <param name="strm">The device stream to reconnect to.</param>
	    public void Reconnect(IDeviceIOStream strm);

	}
