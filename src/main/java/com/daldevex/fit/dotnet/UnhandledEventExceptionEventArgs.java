/*
 * Carries the exception and sender plus the arguments of the event being handled; the shorter
 * constructor passes a null sender.
 */
package com.daldevex.fit.dotnet;

public class UnhandledEventExceptionEventArgs<T> extends ExceptionEventArgs {
	T _args;
	
	public UnhandledEventExceptionEventArgs(Exception e, Object sender, T args) {
		super(e, sender);
		_args = args;
	}
	
	public UnhandledEventExceptionEventArgs(Exception e, T args) {
		super(e, null);
		_args = args;
	}
	
	public T getEventArgs() {
		return _args;
	}
}
