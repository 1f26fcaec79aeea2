/*
 * Checked IOException reporting that a network connection is lost or unavailable; the no-argument
 * form supplies a default message.
 */
package com.daldevex.fit.devices.network;

import java.io.IOException;

public class NetworkConnectionException extends IOException {

	private static final long serialVersionUID = 2051924804475317234L;
	
	public NetworkConnectionException(String message, Throwable t){
		super(message, t);
	}
	
	public NetworkConnectionException(String message){
		super(message);
	}
	
	public NetworkConnectionException(){
		super("Network connection is unavailable.");
	}

}
