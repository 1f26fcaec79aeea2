/*
 * Keeps three orientation leaves consistent with one another: the preferred orientation (default
 * Auto), the system-setting flag (default true) and the lock flag (default false). Choosing a
 * preferred orientation turns the system flag off and sets the lock to true for any value other
 * than Auto. Turning the system flag on routes through setPreferredOrientation(Auto), so that path
 * also unlocks the screen. Only setIsOrientationLocked writes the lock alone, without touching the
 * other two leaves.
 */
package com.daldevex.fit.fcmobile.ui.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

public class OrientationSettings extends TreeSettingsNode implements IOrientationSettings {

    private IStorageProvider _storageProvider;

    private TreeSettingsLeaf<ScreenOrientation> _preferredOrientation;

    private TreeSettingsLeaf<Boolean> _useSystemSetting;

    private TreeSettingsLeaf<Boolean> _orientationLocked;

    public OrientationSettings(TreeSettingsNode parent, String name, IStorageProvider storageProvider) {
        super(parent, name);

        _storageProvider = storageProvider;

        _preferredOrientation = new TreeSettingsLeaf<ScreenOrientation>(ScreenOrientation.class, this, "PreferredOrientation", leaf_PropertyChangedHandler, storageProvider, ScreenOrientation.Auto);
        _useSystemSetting = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "UseSystemSetting", leaf_PropertyChangedHandler, storageProvider, true);
        _orientationLocked = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "IsOrientationLocked", leaf_PropertyChangedHandler, storageProvider, false);

        // The children are registered directly under the same names as their leaves.
        _children.put("PreferredOrientation", _preferredOrientation);
        _children.put("UseSystemSetting", _useSystemSetting);
        _children.put("IsOrientationLocked", _orientationLocked);
    }

    @Override
    public ScreenOrientation getPreferredOrientation() {
        return _preferredOrientation.getValue();
    }

    @Override
    public void setPreferredOrientation(ScreenOrientation value) {
        // Setting the preferred orientation sets Use System Setting to false.
        setUseSystemSetting(false);

        // For example, Landscape leaves system false, locked true and preferred Landscape, while
        // Auto leaves system false, locked false and preferred Auto.
        if (value == ScreenOrientation.Auto) {
            // The screen will be unlocked.
            setIsOrientationLocked(false);
        } else {
            // For manual landscape or portrait modes, orientation will be locked.
            setIsOrientationLocked(true);
        }

        // Set last so that listeners of this setting see the correct values
        // for the other two variables above.
        _preferredOrientation.setValue(value);
    }

    @Override
    public boolean getUseSystemSetting() {
        return _useSystemSetting.getValue();
    }

    @Override
    public void setUseSystemSetting(boolean value) {
        if(value){
            // Trace for true: setPreferredOrientation(Auto) writes system false, locked false and
            // preferred Auto, and then the next line writes system true. The system flag is
            // therefore briefly false during the call.
            setPreferredOrientation(ScreenOrientation.Auto);
        }
        // For false, this is the only write, and the preferred orientation and the lock are left
        // unchanged.
        _useSystemSetting.setValue(value);
    }

    @Override
    public boolean getIsOrientationLocked() {
        return _orientationLocked.getValue();
    }

    @Override
    public void setIsOrientationLocked(boolean value) {
        // Writes only the lock, so it can disagree with the preferred orientation.
        _orientationLocked.setValue(value);
    }

    public void CopyBranchFrom(OrientationSettings other) {
        // Typed wrapper over the base CopyFrom.
        CopyFrom(other);
    }

    public OrientationSettings CloneBranch() {
        // The cast relies on the base Clone producing an OrientationSettings.
        return (OrientationSettings) Clone();
    }

    @Override
    protected TreeSettingsNode New(TreeSettingsNode parent, String name) {
        // Rebuilds an OrientationSettings at the given parent and name, using this node's
        // provider.
        return new OrientationSettings(parent, name, _storageProvider);
    }

    @Override
    public void Save() {
        super.Save();
        // Commits the provider once the base Save has run.
        _storageProvider.commit();
    }
}
