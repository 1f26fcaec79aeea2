/*
 * Provides the firmware page for one PACU device, built on the shared firmware update model. The
 * constructor feeds the model the device's latest available firmware version and its current one.
 * The model and serial getters read the device directly, and the serial text falls back to the
 * localized "NA" for a null, empty or literal "NA" label.
 */
package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.setup.CommonFirmwareUpdateModel;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.ILoggerFactory;

public class PacuFirmwareSetup extends CommonFirmwareUpdateModel
{
	// =============================================

	private IPacuDevice _device;

	// =============================================

	public PacuFirmwareSetup(IPacuDevice device, IApplicationStatus appStatus, IEventScope eventScope,
			IMessageBoxService msgBoxSvc, ILoggerFactory loggerFactory)
	{
		super(eventScope, msgBoxSvc, appStatus, loggerFactory);
		_device = device;
		// The latest version is set before the current version reaches the inherited property.
		super.setLatestAvailableVersion(_device.getLatestFirmwareVersion());
		_curFirmwareVerProp.setValue(_device.getCurrentFirmwareVersion());
	}

	// =============================================

	public String getModel()
	{
		return _device.getDisplayName();
	}

	public String getSerialNumber()
	{
		String na = RStringResolver.getLocalized("NA");
		String sno = _device.getLabel();
		// This follows the same rule as PacuDeviceInfoSetup: a label of "" or "NA" is shown as the
		// localized NA.
		if (Utils.IsNullOrEmpty(sno) || (sno != null && sno.equals("NA")))
		{
			sno = na;
		}
		return sno;
	}

	@Override
	public void CommitChanges()
	{
	}

	@Override
	public void CancelUpdate()
	{
	}

	@Override
	protected void UpdateFirmwareImpl()
	{
	}
}
