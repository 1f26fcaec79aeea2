package com.daldevex.fit.dotnet;

/**
 * Represents a method that accepts two parameters and returns no value.
 *
 * @param <T1> The type of first parameter of the method that this delegate encapsulates.
 * @param <T2> The type of second parameter of the method that this delegate encapsulates.
 *             This interface simulates a pointer to a method - calling the invoke method is the same as calling the
 *             method the delegate is attached to
 */
public interface IActionT2<T1, T2> extends IDelegate {

    /**
     * Method to perform the action
     *
     * @param t1 first object passed to method.
     * @param t2 second object passed to method.
     */
    public void Invoke(T1 t1, T2 t2);
}
