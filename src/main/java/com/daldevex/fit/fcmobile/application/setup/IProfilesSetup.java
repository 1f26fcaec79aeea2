/*
 * A setup group type with no members beyond ISetupGroup.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.setup.ISetupGroup;

public interface IProfilesSetup extends ISetupGroup
{
}
