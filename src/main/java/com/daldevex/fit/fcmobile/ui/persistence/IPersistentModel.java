/*
 * Marks state that hands one untyped model object across configuration changes.
 */
package com.daldevex.fit.fcmobile.ui.persistence;

public interface IPersistentModel extends IPersistentState  {
    void setModel(Object model);

    Object getModel();
}
