/*
 * Closed-event arguments for a profiles setup, keeping the source with its IProfilesSetup type.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.setup.SetupClosedEventArgs;

public class ProfilesSetupClosedEventArgs extends SetupClosedEventArgs
{
    private IProfilesSetup _source;
    
    
    public ProfilesSetupClosedEventArgs(IProfilesSetup setupGroup, boolean commitChanges)
    {
        super(setupGroup, commitChanges);
        this._source = setupGroup;
    }
    
    /**
     * Overrides with a narrower return type, so handlers get an IProfilesSetup without casting.
     */
    @Override
    public IProfilesSetup getSource()
    {
        return this._source;
    }
}
