/*
 * Edits the screen orientation settings directly. Each setter writes through to the settings
 * object and, when the value actually changed, raises the application's LockOrientation event
 * carrying all three current values, so listeners can re-apply the orientation at once.
 * Property-change notifications come from the settings object itself rather than from this group.
 * CommitChanges only saves that object, and only if it is ISaveable.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.ui.settings.IOrientationSettings;
import com.daldevex.fit.fcmobile.ui.settings.ScreenOrientation;
import com.daldevex.fit.logging.ILoggerFactory;

public class OrientationSetup extends SetupGroup {
    private IOrientationSettings _settings = null;

    public OrientationSetup(IEventScope eventSvc, ILoggerFactory loggerFactory, IOrientationSettings settings){
        super("Screen Orientation", eventSvc, loggerFactory, EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);
        this._settings = settings;
    }

    public ScreenOrientation getPreferredOrientation() {
        return this._settings.getPreferredOrientation();
    }

    public void setPreferredOrientation(ScreenOrientation value) {
        ScreenOrientation oldValue = this.getPreferredOrientation();
        this._settings.setPreferredOrientation(value);

        // Writing the same value again raises no event.
        if (value != oldValue)
            raiseOrientationChangeEvent();
    }

    public boolean getUseSystemSetting() {
        return this._settings.getUseSystemSetting();
    }

    public void setUseSystemSetting(boolean value){
        boolean oldValue = this.getUseSystemSetting();
        this._settings.setUseSystemSetting(value);

        if(value != oldValue)
            raiseOrientationChangeEvent();
    }

    public boolean getIsOrientationLocked() {
        return this._settings.getIsOrientationLocked();
    }

    public void setIsOrientationLocked(boolean value) {
        boolean oldValue = this.getIsOrientationLocked();
        this._settings.setIsOrientationLocked(value);

        if (value != oldValue)
            raiseOrientationChangeEvent();
    }

    private void raiseOrientationChangeEvent(){
        // All three values are read after the write, so the snapshot holds the change just made
        // together with the two unchanged settings.
        OrientationChangeEventArgs args = new OrientationChangeEventArgs(getPreferredOrientation(), getUseSystemSetting(),this.getIsOrientationLocked());
        this._eventScope.getRaisableEvent(EventIDs.Application.LockOrientation).RaiseEvent(new CATEventArgsT<OrientationChangeEventArgs>(this, EventIDs.Application.LockOrientation, args));
    }

    @Override
    public IPropertyChangedEvent PropertyChanged(){
        return this._settings.PropertyChanged();
    }

    @Override
    public void CommitChanges() {
        ISaveable saveable = Utils.as(_settings, ISaveable.class);
        if (saveable != null)
        {
            saveable.Save();
        }
    }
}
