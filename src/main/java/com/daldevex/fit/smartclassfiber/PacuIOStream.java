/*
 * Multiplexes a WIFI and a USB stream under those names, steering input, output and connection
 * type to one of them. USB always wins when present. WIFI is selected only when no USB stream is
 * set, and becomes the fallback when USB is removed.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.IDiscoverable;
import com.daldevex.fit.devices.network.NetworkIOStream;
import com.daldevex.fit.dotnetcommons.Utils;

public class PacuIOStream extends SCFIOStream implements IPacuStream, IDiscoverable {

	public PacuIOStream(NetworkIOStream netStream) {
		super(netStream);
	}

	public PacuIOStream(SerialStream usbStream) {
		super(usbStream);
	}

	@Override
	protected void setNetStream(NetworkIOStream value) {
    	_networkStream = value;
    	this.RemoveStream("WIFI");
    	if (value != null) {
    		this.AddStream("WIFI", value);
    	}

    	// When USB is already set, the WIFI stream is added but input and output stay on USB.
    	// Setting null removes WIFI without switching anything.
    	if (_usbStream == null && value != null) {
    		this.SetInput("WIFI");
    		this.SetOutput("WIFI");
    		
    	    this.setConnectionType(ConnectionType.WIFI);
    	}
	}

	public NetworkIOStream getNetStream() {
		return Utils.as(GetStream("WIFI"), NetworkIOStream.class);
	}

	@Override
	protected void setUSBStream(SerialStream value) {
		_usbStream = value;
		this.RemoveStream("USB");

    	if (value != null) {
    		this.AddStream("USB", value);
    		this.SetInput("USB");
    		this.SetOutput("USB");
    		
    	    this.setConnectionType(ConnectionType.USB);
    	}
    	else
    	if (_networkStream != null) {
    		this.SetInput("WIFI");
    		this.SetOutput("WIFI");
    		
    	    this.setConnectionType(ConnectionType.WIFI);
    	}
	}

}
