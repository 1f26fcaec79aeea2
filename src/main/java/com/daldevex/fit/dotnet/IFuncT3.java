package com.daldevex.fit.dotnet;

/**
 * Simulates a .Net delegate
 */
public interface IFuncT3<T1, T2, TResult> extends IDelegate {

    /**
     * Despite the 3 in its name, this takes two arguments; the third type parameter is the result.
     */
    public TResult Invoke(T1 t1, T2 t2);
}
