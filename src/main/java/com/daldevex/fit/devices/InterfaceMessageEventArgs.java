package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventArgs;

/**
 * Specialization of the EventArgs class that includes an InterfaceMessage instance.
 *
 */
public class InterfaceMessageEventArgs extends EventArgs {

	private InterfaceMessage _message; // Backing field for read-only Message property

	/**
	 * Creates a new InterfaceMessageEventArgs object.
	 * @param devMsg InterfaceMessage instance
	 */
    public InterfaceMessageEventArgs(InterfaceMessage devMsg) {
    	// The message is stored as given, null included. There is no setter, so it stays fixed for
    	// the life of the event.
    	this._message = devMsg;
    }
    /**
    * Returns the InterfaceMessage instance.  
    * @return
	*/
    public InterfaceMessage getMessage() {
        return this._message;
    }
}
