package com.daldevex.fit.smartclassfiber;

/**
 * Handle and status of a file request. The fields are public, so the setters are not the only
 * writers.
 */
public class StoreFileStatus
{
	public String _handle;
	public SmartFiberFileStatus _status;
	
	/**
	 * Set the handle for a file request
	 * @param value
	 */
	public void setHandle( String value )
	{
		this._handle = value;
	}
	
	/**
	 * The handle of the file request
	 * @return String handle of the file request
	 */
	public String getHandle()
	{
		return _handle;
	}
	
	/**
	 * Set the status for a file request
	 * @param value
	 */
	public void setStatus( SmartFiberFileStatus value )
	{
		this._status = value;
	}
	
	/**
	 * Return the status of the file request (passed, enqueued, failed, etc.)
	 * @return SmartFiberFileStatus Status for the put file request
	 */
	public SmartFiberFileStatus getStatus()
	{
		return _status;
	}
}
