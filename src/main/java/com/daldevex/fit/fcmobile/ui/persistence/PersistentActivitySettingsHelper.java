/*
 * Extends the retained container fragment with a settings object that survives configuration
 * changes alongside it.
 */
package com.daldevex.fit.fcmobile.ui.persistence;

public class PersistentActivitySettingsHelper extends PersistentActivityHelper implements IPersistentSettingsActivity {
    Object _settings;

    public void setSetup(Object settings) {
        _settings = settings;
    }

    public Object getSetup() {
        return _settings;
    }

}
