/*
 * Named device property read from a stored value or by a timed request, with change notification
 * and input message handling.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.Ref;

public interface IReadOnlyDevicePropertyT<T> extends IInputMessageHandler, INotifyPropertyChanged {
    String getName();

    T getValue();

    boolean getValueInitialized();

    boolean GetValue(int timeout, Ref<T> value);

    void RequestValue();
}
