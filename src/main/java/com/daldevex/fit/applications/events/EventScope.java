package com.daldevex.fit.applications.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one CATEvent per event name, created on first request through either getter.
 */
public class EventScope implements IEventScope {
	private Map<String, IRaisableEvent> _eventMap = new HashMap<String, IRaisableEvent>();

	/**
	 * Gets the specified public event
	 * @param eventID The definition of the event
	 * @return The public event for the corresponding definition
	 */
	@Override
	public ICATEvent getEvent(EventDefinition eventID) {
		IRaisableEvent event;
		if (_eventMap.containsKey(eventID.getName()))
			event = _eventMap.get(eventID.getName());
		else {
			event = new CATEvent(eventID);
			_eventMap.put(eventID.getName(), event);
		}

		return event;
	}

	/**
	 * Gets the specified event that can be raised
	 * @param eventID The definition of the event
	 * @return The event that can be raised with the corresponding definition
	 */
	@Override
	public IRaisableEvent getRaisableEvent(EventDefinition eventID) {
		return getRaisableEvent(eventID, null);
	}

	@Override
	public IRaisableEvent getRaisableEvent(EventDefinition eventID,
			EventOwnershipToken ownershipToken) {
		// Unprotected definitions pass with any token, including null; protected ones need an
		// equal token. A mismatch throws IllegalAccessError, which is an Error rather than an
		// exception.
		if (eventID.getOwnership() != null && ! eventID.getOwnership().equals(ownershipToken))
			throw new IllegalAccessError("The ownserhip token does not match with the event definition");

		IRaisableEvent event;
		if (_eventMap.containsKey(eventID.getName()))
			event = _eventMap.get(eventID.getName());
		else {
			event = new CATEvent(eventID);
			_eventMap.put(eventID.getName(), event);
		}

		return event;
	}

	/**
	 * Gets the top most event scope
	 * @return The root of this scope
	 */
	@Override
	public IEventScope getRoot() {
		// This scope has no hierarchy, so root and parent are always null.
		return null;
	}

	/**
	 * Gets the parent of the this scope
	 * @return The parent of this scope
	 */
	@Override
	public IEventScope getParent() {
		return null;
	}
}
