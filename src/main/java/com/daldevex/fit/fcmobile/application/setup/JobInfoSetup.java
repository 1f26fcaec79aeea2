/*
 * Exposes the job-info settings object to the setup screen as one setup group. It passes null to
 * the base where the other groups pass a display name, and then sets the inherited _name to "Job
 * Info" itself. Clear blanks the four text fields, and CommitChanges saves them only when the
 * settings object is also ISaveable. ValidateInputs always passes, so this class itself never
 * raises the ValidationFailed event it hands out.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IValidateInputs;
import com.daldevex.fit.fcmobile.application.ValidationFailedEventArgs;
import com.daldevex.fit.fcmobile.application.settings.IJobInfo;
import com.daldevex.fit.logging.ILoggerFactory;

public class JobInfoSetup extends SetupGroup implements IValidateInputs
{
    private EventHandlerTDelegate<ValidationFailedEventArgs> _validationFailedEvent = new EventHandlerTDelegate<ValidationFailedEventArgs>();
    private IJobInfo _jobInfoSettings;
    private IMessageBoxService _msgBoxService;
    
    public JobInfoSetup(IEventScope eventSvc, ILoggerFactory loggerFactory, IJobInfo jobInfoSettings, IMessageBoxService msgBoxService){
        super(null, eventSvc, loggerFactory, EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);
        _name = "Job Info";
        _jobInfoSettings = jobInfoSettings;
        _msgBoxService = msgBoxService;
    }

    public IJobInfo getJobInfo() {
        return _jobInfoSettings;
    }

    public void Clear()
    {
        // Empty strings are set rather than null, so readers of the settings see blank text for
        // each field. Nothing is saved until CommitChanges runs.
        _jobInfoSettings.setCustomer("");
        _jobInfoSettings.setLocation("");
        _jobInfoSettings.setJobID("");
        _jobInfoSettings.setJobComments("");
    }

    public IEventHandlerT<ValidationFailedEventArgs> ValidationFailed(){
        return _validationFailedEvent;
    };

    public void CommitChanges()
    {
        ISaveable saveable = Utils.as(_jobInfoSettings, ISaveable.class);
        if (saveable != null) saveable.Save();
    }

    @Override
    public boolean ValidateInputs() {
        // job info has no mandatory fields to check
        return true;
    }
}
