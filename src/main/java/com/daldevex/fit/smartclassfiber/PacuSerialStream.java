package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.HardwareID;

/**
 * Distinguishes serial streams belonging to a PACU device from other
 * SCF serial streams.
 *
 */
public class PacuSerialStream extends SCFSerialStream implements IPacuStream {
	
	/**
	 * Adds no behaviour. Implementing IPacuStream is what sets these streams apart from other SCF
	 * serial streams.
	 */
	public PacuSerialStream(String portName, HardwareID hardwareID,
			Object discoverer) {
		super(portName, hardwareID, discoverer);
	}

}
