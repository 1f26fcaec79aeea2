package com.daldevex.fit.dotnet;

/**
 * Simulates a .Net delegate
 */
public interface IFuncT<TResult> {

    /**
     * This interface does not extend IDelegate, so it cannot serve as an IEvent handler.
     */
    public TResult Invoke();
}
