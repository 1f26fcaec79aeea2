package com.daldevex.fit.applications.events;

public interface IEventScope {
	/**
	 * Takes no ownership token, so even protected events can be fetched here for subscribing. In
	 * EventScope it shares the same per-name event with getRaisableEvent.
	 */
	public abstract ICATEvent getEvent(EventDefinition eventID);

	/**
	 * Gets the specified event that can be raised
	 * @param eventID The definition of the event
	 * @return The event that can be raised with the corresponding definition
	 */
	public abstract IRaisableEvent getRaisableEvent(EventDefinition eventID);

	/**
	 * Gets event that can be raised from another place in the application.
	 * Not every event can be raised outside of the owner of this particular scope.  Some are
	 * defined as protected and can only be raised by providing an ownership token.
	 * @param eventID The definition of the event.
	 * @param ownershipToken The ownershipToken to raise a protected event.
	 * @return The event that can be raised from another place in the application.
	 */
	public abstract IRaisableEvent getRaisableEvent(EventDefinition eventID, EventOwnershipToken ownershipToken);

	/**
	 * Gets the top most event scope in the hierarchy
	 * @return The root of this scope
	 */
	public abstract IEventScope getRoot();

	/**
	 * Gets the parent of the this scope
	 * @return The parent of this scope
	 */
	public abstract IEventScope getParent();
}
