/*
 * Like a device function but with a TParam argument: start it, or wait up to a timeout for the
 * TReturn.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.Ref;

public interface IDeviceFunctionTP<TReturn, TParam> extends IDeviceMethod, IInputMessageHandler {
    void Execute(TParam t);

    boolean ExecuteAndWait(int timeoutInMilliseconds, Ref<TReturn> returnValue, TParam param);

    TReturn getLastReturnedValue();
}
