/*
 * Exception event data for conversion failures; the one-argument constructor leaves the source
 * null.
 */
package com.daldevex.fit.dotnet;

public class ConversionErrorEventArgs extends ExceptionEventArgs {

	public ConversionErrorEventArgs(Exception exception, Object source) {
		super(exception, source);
	}

	public ConversionErrorEventArgs(Exception exception) {
		super(exception, null);
	}

}
