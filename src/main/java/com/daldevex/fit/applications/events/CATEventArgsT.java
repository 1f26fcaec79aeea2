package com.daldevex.fit.applications.events;

/**
 * Args carrying a payload. RaiseEvent matches type filters against the payload's runtime class,
 * and a null payload counts as no payload.
 */
public final class CATEventArgsT<T> extends CATEventArgs {
	private T _payload;

	/**
	 * Creates event arguments carrying a typed payload.
	 *
	 * @param eventID
	 */
	public CATEventArgsT(Object sender, EventDefinition eventID, T payload) {
		super(sender, eventID);
		_payload = payload;
	}

	/**
	 * Access to the argument's typed payload.
	 *
	 * @return
	 */
	public T getPayload() {
		return _payload;
	}
}
