package com.daldevex.fit.applications.events;

public class CATEventArgs {
	private boolean _handled;
	private Object _sender;
	private EventDefinition _eventID;

	public CATEventArgs(Object sender, EventDefinition eventID) {
		_sender = sender;
		_eventID = eventID;
	}

	public Object getSender() {
		return _sender;
	}

	public EventDefinition getEventID() {
		return _eventID;
	}

	/**
	 * Used to access handled information about the arguments.
	 *
	 * @return
	 */
	public boolean getHandled() {
		return _handled;
	}

	/**
	 * Marks the arguments as handled. Once set, it cannot be cleared.
	 * @param handled
	 */
	public void setHandled(boolean handled) {
		// Once true, later calls cannot clear it; setHandled(false) before that has no effect.
		if(!_handled) {
			_handled = handled;
		}
	}
}
