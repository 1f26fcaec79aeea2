package com.daldevex.fit.dotnet;

/**
 * Represents a method that handles an event that does not have event data.
 *
 * This interface simulates a pointer to a method - calling the invoke method is the same as calling the 
 * method the delegate is attached to
 */
public interface IEventHandler extends IDelegate {

    /**
     * Method to handle the event and the associated event data.
     * @param sender the source of the event
     * @param e the event data
     */
    public void Invoke(Object sender, EventArgs e);
}
