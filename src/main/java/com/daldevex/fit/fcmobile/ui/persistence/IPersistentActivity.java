package com.daldevex.fit.fcmobile.ui.persistence;

import com.daldevex.fit.applications.unity.IUnityContainer;

/**
 * Interface that defines activities that have containers that need to be held while activities use configuration changes
 */
public interface IPersistentActivity extends IPersistentState {
    void setContainer(IUnityContainer container);

    IUnityContainer getContainer();
}
