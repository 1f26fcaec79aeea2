/*
 * A firmware page for one Orca. At construction it copies the device's latest available and
 * current firmware versions into the CommonFirmwareUpdateModel state. It exposes the display name
 * as the model and the device label as the serial number, while its update, cancel and commit
 * hooks do nothing.
 */
package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.setup.CommonFirmwareUpdateModel;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.ILoggerFactory;

public class OrcaFirmwareSetup extends CommonFirmwareUpdateModel 
{
    private IOrcaDevice _device;
    
    public OrcaFirmwareSetup(IOrcaDevice device, IApplicationStatus appStatus, IEventScope eventScope, IMessageBoxService msgBoxSvc, ILoggerFactory loggerFactory)
    {
        super(eventScope, msgBoxSvc, appStatus, loggerFactory);
        _device = device;
        // Read once at construction, so a later change on the device is not picked up.
        this.setLatestAvailableVersion(_device.getLatestAvailableVersion());

        // update the current firmware
        _curFirmwareVerProp.setValue(_device.getFirmwareVersion());
    }

	@Override
    protected void UpdateFirmwareImpl()
    {
    }
    

    public void CommitChanges() { }
    
    @Override
    public void CancelUpdate() {}
    
    public String getModel() { return _device.getDisplayName(); }
    public String getSerialNumber() 
    {
	String na=RStringResolver.getLocalized("NA");
	String label=_device.getLabel();
    // Falls back to the localized NA text when the label is null, empty or exactly NA; for
    // example, a label of NA shows the localized text rather than the raw one.
    return Utils.IsNullOrEmpty(label) ? na : (label!=null && label.equals("NA")) ? na : label;
    	}
}
