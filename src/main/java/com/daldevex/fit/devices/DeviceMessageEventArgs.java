/*
 * Event arguments that carry one DeviceMessage and hand it back unchanged through getMessage.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventArgs;

public class DeviceMessageEventArgs extends EventArgs {
	private DeviceMessage _message;

	public DeviceMessageEventArgs(DeviceMessage devMsg) {
		_message = devMsg;
	}

	public DeviceMessage getMessage() {
		return _message;
	}
}
