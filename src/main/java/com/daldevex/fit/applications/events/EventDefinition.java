package com.daldevex.fit.applications.events;

import com.daldevex.fit.dotnet.Ref;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates event ID for use with the publish/subscribe pattern.
 */
public final class EventDefinition {
    private String _name;
    /**
     * Both define overloads refuse a name already present in this map.
     */
    private static Map<String, EventDefinition> _definitions = new HashMap<>();
    private EventOwnershipToken _ownershipToken;

    private EventDefinition(String name) {
        _name = name;
    }

    /**
     * Gets the name of this event identifier
     * @return The name associated with this instance of EventDefinition.
     */
    public String getName() {
        return _name;
    }

    /**
     * Null for definitions made without a token; EventScope then lets any caller get the raisable
     * event.
     */
    EventOwnershipToken getOwnership() {
        return _ownershipToken;
    }

    /**
     * Create a new event defintion with a unique name
     * @param name The name of the event.  This must be unique.
     * @return The event definition object used to subscribe and raise
     */
    public static EventDefinition define(String name) {
        if (_definitions.containsKey(name))
            throw new IllegalStateException("An event named \"" + name + "\" has already been defined.");

        return new EventDefinition(name);
    }

    /**
     * Create a new event definition with a unique name that is protected with an ownership token.
     * An event that is protected can only be raised if the object that possesses the token allows it
     * to be used.
     * @param name The name of the event.  This must be unique.
     * @param ownershipRef Reference to the ownership token.
     * @return The event definition object used to subscribe and raise.
     */
    public static EventDefinition define(String name, Ref<EventOwnershipToken> ownershipRef) {
        if (_definitions.containsKey(name))
            throw new IllegalStateException("An event named \"" + name + "\" has already been defined.");

        // Checked after the name check, so a duplicate name still fails with IllegalStateException
        // even when the ref is null.
        if (ownershipRef == null)
            throw new IllegalArgumentException("Ref parameter cannot be null");

        EventDefinition ed = new EventDefinition(name);
        // A fresh token is created and handed back through the ref. The caller must keep it to get
        // the raisable event later, because the definition exposes the token only within this
        // package.
        ownershipRef.item = new EventOwnershipToken();
        ed._ownershipToken = ownershipRef.item;

        return ed;
    }
}
