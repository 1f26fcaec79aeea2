/*
 * Adds one untyped setup object to the retained container holder.
 */
package com.daldevex.fit.fcmobile.ui.persistence;

public interface IPersistentSettingsActivity extends IPersistentActivity{
    void setSetup(Object setup);

    Object getSetup();
}
