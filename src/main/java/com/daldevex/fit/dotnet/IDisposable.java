package com.daldevex.fit.dotnet;

/**
 * Dispose should release the resources held by the instance.
 */
public interface IDisposable {

    /**
     * Implementors should clean-up their instance using the dispose method.  However, implementors should be defensive in
     * design to ensure cleanup code is called in case the dispose method is not invoked.
     */
    public void Dispose();
}
