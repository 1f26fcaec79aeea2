/*
 * Holds a container in a fragment that is retained across activity recreation, so the container
 * outlives configuration changes.
 */
package com.daldevex.fit.fcmobile.ui.persistence;

import android.app.Fragment;

import com.daldevex.fit.applications.unity.IUnityContainer;

public class PersistentActivityHelper extends Fragment implements IPersistentActivity {
    private IUnityContainer _container;

    public PersistentActivityHelper() {
        // Retaining the instance is what keeps _container alive when the activity is rebuilt.
        setRetainInstance(true);
    }

    public void setContainer(IUnityContainer container) {
        _container = container;
    }

    public IUnityContainer getContainer() {
        return _container;
    }
}
