/*
 * A retained fragment whose only job is to keep one model object alive while its activity is
 * recreated.
 */
package com.daldevex.fit.fcmobile.ui.persistence;

import android.app.Fragment;

public class PersistentModelHelper extends Fragment implements IPersistentModel {
    private Object _model;

    public PersistentModelHelper() {
        setRetainInstance(true);
    }

    public void setModel(Object model) {
        _model = model;
    }

    public Object getModel() {
        return _model;
    }

}
