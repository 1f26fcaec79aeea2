/*
 * Event arguments that carry a sync device together with its sync info; both values are set in the
 * constructor and can be replaced later through the setters.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.fcmobile.application.settings.IStrataSyncInfo;

public class StrataSyncArgs extends EventArgs
{
	private IStrataSyncDevice _device;
	private IStrataSyncInfo _strataSyncInfo;

	public StrataSyncArgs(IStrataSyncDevice device, IStrataSyncInfo strataSyncInfo)
	{
		this._device = device;
		this._strataSyncInfo = strataSyncInfo;
	}

	public IStrataSyncDevice getDevice() { return _device; }
	public void setDevice(IStrataSyncDevice value) { _device = value; }

	public IStrataSyncInfo getStrataSyncInfo() { return _strataSyncInfo; }
	public void setStrataSyncInfo(IStrataSyncInfo value) { _strataSyncInfo = value; }
}
