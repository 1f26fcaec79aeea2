/*
 * Keeps one boolean InterOpActive flag, wrapped in an ObservableProperty that reports changes
 * through the PropertyChangedEvent returned by PropertyChanged(). Both the property and the event
 * live in static fields, so every InterOp instance reads and writes the same flag and shares one
 * listener list.
 */
package com.daldevex.fit.hacks.interop.fcm;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.logging.NullLogger;

/**
 * Basic implementation of the IInterOp interface.
 * 
 */
public class InterOp implements com.daldevex.fit.hacks.interop.fcm.IInterOp {

    private static PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();

    /**
     * Created lazily on the first setInterOpActive call. Its change callback captures the instance
     * that created it, so that instance is the sender of every later change event, whichever
     * instance makes the change.
     */
    private static ObservableProperty<Boolean> _interOpActive = null;

    public InterOp() {
        // Because the flag is static, constructing any further instance resets the shared flag to
        // false for all instances.
        setInterOpActive(false);
    }

    public void setInterOpActive(boolean val) {
        if (_interOpActive == null) {
            _interOpActive = new ObservableProperty<Boolean>(this, "InterOpActive",
                    Boolean.class, new IActionT<String>()
                    {
                        @Override
                        public void Invoke(String propertyName) {
                            InterOp._propertyChangedEvent.Invoke(InterOp.this, new PropertyChangedEventArgs(
                                    propertyName));
                        }
                    }, new NullLogger(), val);
        } else {
            _interOpActive.setValue(val);
        }
    }

    public boolean getInterOpActive() {
        // Reports false only while the property has not yet been created.
        return _interOpActive != null ? _interOpActive.getValue() : false;
    }

    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChangedEvent;
    }

}
