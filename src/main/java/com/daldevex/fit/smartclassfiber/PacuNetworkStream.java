package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.network.NetworkDevice;

import java.io.UnsupportedEncodingException;
import java.net.Socket;

/**
 * Stream for SCF-Pacu device that uses wifi communications.
 * This subclass of the base network stream enables the
 * heartbeat and specifies its own heartbeat message.
 *
 */
public class PacuNetworkStream extends SCFNetworkStream implements IPacuStream {

	/**
	 * The heartbeat is switched on at construction, so every pacu network stream sends it with no
	 * further setup.
	 */
	public PacuNetworkStream(NetworkDevice device, Socket socket, int netId,
			Object discoverer) {
		super(device, socket, netId, discoverer);
		setHeartbeatEnabled(true);
	}
	
	/**
	 * Returns the heartbeat message we want to send
	 */
	@Override
	protected byte[] getHeartbeatMessage() {
		// An empty message is returned if the US-ASCII encoding is unavailable.
		byte[] heartbeatMsg = new byte[0];
	    try {
			heartbeatMsg = "USBSTATUS".getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return heartbeatMsg;
	}

}
