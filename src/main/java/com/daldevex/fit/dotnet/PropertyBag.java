/*
 * A string-keyed property store backed by a Map, whose typed getters cast the stored value and
 * fall back to false, zero or null when the key is absent or maps to null.
 */
package com.daldevex.fit.dotnet;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a container for storing an undetermined set of run-time determined
 * properties.
 */
public class PropertyBag implements IPropertyBag, Serializable {

	static final long serialVersionUID = 1L;

	private Map<String, Object> _innerDict;

    /**
     * The given map is used directly, not copied, so changes made through the bag and through the
     * caller's map are shared.
     */
    public PropertyBag(Map<String, Object> innerDict) {
        _innerDict = innerDict;
    }

	/**
	 * The default HashMap keeps no key order, so getPropertyNames iterates in no defined order.
	 */
	public PropertyBag() {
        this(new HashMap<String, Object>());
	}

    @Override
    public Iterable<String> getPropertyNames() {
        return _innerDict.keySet();
    }

    @Override
    public int getPropertyCount() {
        return _innerDict.size();
    }

    @Override
    public boolean HasProperty(String propertyName) {
        return _innerDict.containsKey(propertyName);
    }

    @Override
    public Object Get(String propertyName) {
        // Returns null both for a missing key and for a key stored with a null value; use
        // HasProperty to tell them apart.
        return _innerDict.containsKey(propertyName) ? _innerDict.get(propertyName) : null;
    }

    @Override
    public void Set(String propertyName, Object value) {
        _innerDict.put(propertyName, value);
    }

    @Override
    public void Remove(String propertyName) {
        _innerDict.remove(propertyName);
    }

    @Override
    public void Clear() {
        _innerDict.clear();
    }

    @Override
    public boolean GetBoolean(String propertyName) {
        boolean rv = false;
        Object object = Get(propertyName);
        if (object != null) {
            rv = (Boolean)object;
        }
        return rv;
    }

    @Override
    public int GetInt32(String propertyName) {
        int rv = 0;
        Object object = Get(propertyName);
        if (object != null) {
            // The cast needs an Integer; any other stored type, even a Long or Short, throws
            // ClassCastException.
            rv = (Integer)object;
        }
        return rv;
    }

    @Override
    public long GetLong(String propertyName) {
        long rv = 0;
        Object object = Get(propertyName);
        if (object != null) {
            // The cast needs a Long, so a value stored as Integer 5 throws ClassCastException
            // rather than widening to 5L.
            rv = (Long)object;
        }
        return rv;
    }

    @Override
    public double GetDouble(String propertyName) {
        double rv = 0.0;
        Object object = Get(propertyName);
        if (object != null) {
            // The cast needs a Double; a stored Float or Integer throws ClassCastException.
            rv = (Double)object;
        }
        return rv;
    }

    @Override
    public byte GetByte(String propertyName) {
        byte rv = 0;
        Object object = Get(propertyName);
        if (object != null) {
            rv = (Byte)object;
        }
        return rv;
    }

    @Override
    public String GetString(String propertyName) {
        String rv = null;
        Object object = Get(propertyName);
        if (object != null) {
            rv = (String)object;
        }
        return rv;
    }

    @Override
    public Date GetDateTime(String propertyName) {
        Date rv = null;
        Object object = Get(propertyName);
        if (object != null) {
            rv = (Date)object;
        }
        return rv;
    }

    public void CopyFrom(IPropertyBag other) {
        // Existing entries are cleared first, so the result holds exactly the other bag's keys;
        // values are copied as references, not cloned.
        _innerDict.clear();
        for (String key : other.getPropertyNames()) {
            _innerDict.put(key, other.Get(key));
        }
    }
}
