/*
 * Combines selection, discovery and workflow for optical power meters. It exposes the selected
 * meter and a command to change it, the meters found so far, a replaceable readings logger and a
 * command to set up a chosen device.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.devices.IDiscoveryBase;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.ISelector;
import com.daldevex.fit.fcmobile.application.workflow.IWorkflow;

public interface IOPMDeviceManager extends ISelector<IOPMDevice>, IDiscoveryBase<IOPMDevice>, IWorkflow
{
	IOPMDevice getSelectedOPM();

	ICATCommandT<IOPMDevice> getSetSelectedOPM();

	ReadOnlyObservableCollection<IOPMDevice> getAvailableOPMs();

	IReadingsLogger getReadingsLogger();
	void setReadingsLogger(IReadingsLogger logger);
		
	ICATCommandT<IOPMDevice> getSetupDevice();
	
}
