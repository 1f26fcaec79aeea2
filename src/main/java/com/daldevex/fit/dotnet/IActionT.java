package com.daldevex.fit.dotnet;

/**
 * Represents a method that accepts a parameter and returns no value.
 *
 * @param <T> The type of parameters of the method that this delegate encapsulates.
 *            This interface simulates a pointer to a method - calling the invoke method is the same as calling the
 *            method the delegate is attached to
 */
public interface IActionT<T> extends IDelegate {

    /**
     * Method to perform the action
     *
     * @param obj object passed to method.
     */
    public void Invoke(T obj);
}
