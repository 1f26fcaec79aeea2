/*
 * Wraps the microscope settings object as a setup group named "Microscope" so the setup screen can
 * reach it through getMicroscopeSettings. CommitChanges is empty, so committing this group saves
 * nothing.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.settings.IMicroscope;
import com.daldevex.fit.logging.ILoggerFactory;

public class MicroscopeSetup extends SetupGroup {
    private IMicroscope _micSettings;

    public MicroscopeSetup(IEventScope eventSvc, ILoggerFactory loggerFactory, IMicroscope micSettings) {
        super( "Microscope", eventSvc, loggerFactory, EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);
        this._micSettings = micSettings;
    }

    @Override
    public void CommitChanges() {
    }

    public IMicroscope getMicroscopeSettings(){
        return this._micSettings;
    }
}
