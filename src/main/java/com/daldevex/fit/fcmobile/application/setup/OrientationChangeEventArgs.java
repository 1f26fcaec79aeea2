/*
 * Read-only snapshot of the three orientation choices (preferred orientation, use-system-setting
 * flag and lock flag), built when OrientationSetup raises its LockOrientation event so handlers
 * receive all three together.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.fcmobile.ui.settings.ScreenOrientation;

public class OrientationChangeEventArgs extends EventArgs {
    private ScreenOrientation _preferredOrientation;
    private boolean _useSystemSettings;
    private boolean _isOrientationLocked;

    public ScreenOrientation getPreferredOrientation() {return _preferredOrientation;};
    public boolean getUseSystemSetting(){return _useSystemSettings;};
    public boolean getIsOrientationLocked() {return _isOrientationLocked;};

    public OrientationChangeEventArgs (ScreenOrientation preferredOrientation, boolean useSystemSettings, boolean isOrientationLocked){
        this._preferredOrientation = preferredOrientation;
        this._useSystemSettings = useSystemSettings;
        this._isOrientationLocked = isOrientationLocked;
    }
}
