/*
 * Checked exception carrying an unrecognized device string, which serves as both its message and
 * the getUnknownDevice result.
 */
package com.daldevex.fit.devices;

public class UnknownDeviceException extends Exception {
	private static final long serialVersionUID = -2262585886266733101L;
	private String _device;
	public UnknownDeviceException(String item) {
		super(item);
		this._device = item;
	}
	public String getUnknownDevice() { return this._device; }
}
