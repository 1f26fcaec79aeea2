/*
 * Device method returning a T, either started with Execute or waited on up to a timeout, with the
 * value placed in a Ref.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.Ref;

public interface IDeviceFunctionT<T> extends IDeviceMethod, IInputMessageHandler {

    void Execute();

    boolean ExecuteAndWait(int timeoutInMilliseconds, Ref<T> value);

    T getLastReturnedValue();
}
