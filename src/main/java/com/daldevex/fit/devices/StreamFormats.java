/*
 * String constants naming stream formats; each value matches its field name.
 */
package com.daldevex.fit.devices;

public class StreamFormats {
	public static final String ENI = "ENI";
	public static final String PowerChek = "PowerChek";
	public static final String Minnow = "Minnow";
	public static final String SCF = "SCF";
}
