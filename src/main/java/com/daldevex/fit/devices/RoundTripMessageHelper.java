package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventResetMode;
import com.daldevex.fit.dotnet.EventWaitHandle;

/**
 * Sends one interface message at a time and waits on the response handle for the reply.
 */
public class RoundTripMessageHelper {
	
	
	private int _isExecuting = 0;
	private int _defaultWaitTimeOut = 400;
	
	private Object _execLock = new Object();
	private ISendInterfaceMessage _msgSender;
	private EventWaitHandle _responseWaitHandle;
	private EventWaitHandle _cancelWaitHandle;
	private EventWaitHandle[] _waitHandles;

    /**
     * Claims the single execution slot. Returns false when a Send is already in progress.
     */
    private boolean EnterExecuting() {
        boolean entered = true;
        synchronized (_execLock) {
	        if (_isExecuting == 0) {
	        	_isExecuting = 1;
	        } else {
	            entered = false;
	        }
        }
        return entered;	    
	}
	
	private void ExitExecuting() {
        synchronized (_execLock) {
        	_isExecuting = 0;
        }
	}
	/**
	 * Sends a message through the message sender and waits for a response based on the specified
	 * timeout value.
	 * @param timeOut A positive millisecond value, Integer.MAX_VALUE or -1. If 0, no waiting occurs;
	 * if Integer.MAX_VALUE, the default wait time out is used; if -1, it waits without limit.
	 * @param msg The message to be sent.
	 * @return Success/failure of the send operation
	 */
    public boolean Send(int timeOut, InterfaceMessage msg) {
    	boolean success = false;
        // A concurrent call returns false at once. It sends nothing and is not queued.
        if (EnterExecuting()) {
            int actualTimeOut = 0;
            boolean wait = true;
            if (timeOut == java.lang.Integer.MAX_VALUE) {
            	actualTimeOut = this._defaultWaitTimeOut;
            } else if (timeOut == -1) {
            	actualTimeOut = -1;
            } else if (timeOut == 0) {
            	wait = false;                
            } else {
            	actualTimeOut = timeOut;
            }
            
            // Reset before sending so a signal left over from an earlier exchange cannot end this
            // wait early.
            this._responseWaitHandle.Reset();
            boolean msgSent = this._msgSender.SendInterfaceMessage(msg);
            // With timeOut Integer.MAX_VALUE the wait is _defaultWaitTimeOut, 400 ms unless
            // changed.
            if (wait && msgSent) {
                // The cancel handle ends the wait too, and then the send has failed.
                success = EventWaitHandle.WaitAny(this._waitHandles, actualTimeOut) == 0;
            } else {
            	// With no wait or a failed send, the result is msgSent and the response handle is
            	// left signaled.
            	success = msgSent;
            	this._responseWaitHandle.Set();
            }
            
            ExitExecuting();

        }
        return success;
    }
    
    /**
     * Returns the Executing state of the current operation
     * @return
     */
    public boolean getIsExecuting() {
        int ret;
        synchronized (_execLock) {
        	ret = _isExecuting;
        }
        return ret > 0;
    }
    
    public RoundTripMessageHelper(ISendInterfaceMessage msgSender, EventWaitHandle responseWaitHandle, EventWaitHandle cancelWaitHandle) {
    	super();
        if (msgSender == null) {
        	throw new NullPointerException();
        }
        this._msgSender = msgSender;
        if (responseWaitHandle == null) {
        	throw new NullPointerException();
        }
        this._responseWaitHandle = responseWaitHandle;            
        this._cancelWaitHandle = cancelWaitHandle;
        if (this._cancelWaitHandle == null) {
        	this._cancelWaitHandle = new EventWaitHandle(false, EventResetMode.ManualReset);
        }
        this._waitHandles = new EventWaitHandle[]{this._responseWaitHandle, this._cancelWaitHandle};
    }
    
    public int getDefaultWaitTimeOut() { return this._defaultWaitTimeOut; }
    public void setDefaultWaitTimeOut(int value) { this._defaultWaitTimeOut = value; }
    
    

}
