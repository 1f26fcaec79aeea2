package com.daldevex.fit.devices;

/**
 * Timeout values for RoundTripMessageHelper.Send. Default equals Integer.MAX_VALUE.
 */
public class WaitTimeOut {
	/**
	 * Waits for a default length of time.
	 */
	public static final int Default = 0x7FFFFFFF;
	/**
     * A value indicating that an operation should be attempted and, if not successful, should return immediately.
     */
    public static final int Never = 0;
    /**
     * A value indicating that an operation must wait until completion, such as an operation that collects a
     * measurement over as long as it takes to perform it.
     */
	public static final int Forever = -1; // System.Threading.Timeout.Infinite
}
