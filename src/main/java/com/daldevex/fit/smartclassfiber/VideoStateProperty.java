package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.ManualResetEvent;

/**
 * <summary>
 *     Device Property for Video State.
 *     There is no normal get from iviz for this so we use an Adhoc command.
 *     The response language is already specific for video so we let the
 *     response handler take care of business.
 * </summary>
 */
public class VideoStateProperty extends DeviceProperty<Boolean> {

	/**
	 * Signalled through _responseRegistry when the video response arrives; SetValue waits on it.
	 */
	private ManualResetEvent _waitEvent = new ManualResetEvent(false);

	/**
	 * <summary>
	 *   Default Constructor
	 * </summary>
	 * <param name="memberName">Property name string (should match auto property name)</param>
	 * <param name="msgType">Message type for the property</param>
	 * <param name="switchboard">Interface used to send interface messages.</param>
	 */
	public VideoStateProperty(String memberName,Object msgType,ISendInterfaceMessage switchboard) {
	   super(Boolean.class,memberName,msgType,switchboard);
       _waitEvent = new ManualResetEvent(false);
       // Registration lets the response to the ad hoc command set _waitEvent.
       _responseRegistry.Add(_waitEvent);
   }

	/**
	 * <summary>
	 * Constructor that takes a cancel wait handle
	 * </summary>
	 * <param name="memberName">Property name string (should match auto property name)</param>
	 * <param name="msgType">Message type for the property</param>
	 * <param name="switchboard">Interface used to send interface messages.</param>
	 * <param name="cancelWaitHandle"></param>
	 */
	public VideoStateProperty(String memberName,Object msgType,ISendInterfaceMessage switchboard,EventWaitHandle cancelWaitHandle)
{
    super(Boolean.class,memberName,msgType,switchboard, cancelWaitHandle);
    _waitEvent = new ManualResetEvent(false);
   	_responseRegistry.Add(_waitEvent);
}

    /**
     * The reset comes before sending, so a signal left over from an earlier reply cannot end this
     * wait.
     */
    public boolean SetValue(int timeout, Boolean value) {
        boolean retVal;
        // Don't wait defaults to true but whether thats true or false needs to be reported.
        // This sets it so that when we wait if we have 0 as a timeout we essentially say we always wait "successfully"
        _waitEvent.Reset();
        // Timeout 0 so the base class does not wait for a normal reply. Completion is tracked
        // through _waitEvent instead.
        super.SetValue(0,value);
        // The "VID" ad hoc command replaces the normal get, which this property does not have.
        _msgSender.SendInterfaceMessage(new InterfaceMessage(SmartFiberMessageTypes.AdHocCommand,"VID"));
        // Returns false when no response arrives within the timeout.
        if(timeout != 0)
            retVal = _waitEvent.WaitOne(timeout);
        else
            retVal = true;
        return retVal;
    }
}
