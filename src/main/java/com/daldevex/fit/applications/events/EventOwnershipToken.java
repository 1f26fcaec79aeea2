/*
 * Token identified by a random UUID drawn at construction; two tokens are equal only when their
 * ids match, and null or other types never are.
 */
package com.daldevex.fit.applications.events;

import java.util.UUID;

public class EventOwnershipToken {
	private UUID _id;

	EventOwnershipToken() {
		_id = UUID.randomUUID();
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof EventOwnershipToken)
			return equals((EventOwnershipToken) other);
		else
			return false;
	}

	public boolean equals(EventOwnershipToken other) {
		if (other == null)
			return false;
		else
			return other._id.equals(_id);
	}
}
