package com.daldevex.fit.dotnet;

import java.io.Serializable;
import java.util.Date;

/**
 * The interface extends Serializable, so serializing a bag fails if any stored value is not
 * serializable. In PropertyBag, the typed getters return the type's default (false, 0 or null) for
 * a missing or null property. They cast without converting, so a value of another type throws
 * ClassCastException; for example, a stored Integer read with GetLong throws.
 */
public interface IPropertyBag extends Serializable {

    /**
     * Gets an iterable collection of defined properties in the property bag.
     */
    public Iterable<String> getPropertyNames();

    /**
     * Gets the number of defined properties in the property bag.
     */
    public int getPropertyCount();

    /**
     * Checks to see if a property is defined in the property bag.
     */
    public boolean HasProperty(String propertyName);

    /**
     * Gets the value of a property in the property bag.  The value may be null
     * if HasProperty returns false.
     */
    public Object Get(String propertyName);

    /**
     * Sets the value of a property in the property bag.
     */
    public void Set(String propertyName, Object value);

    /**
     * Removes a property from the property bag.
     */
    public void Remove(String propertyName);

    /**
     * Removes all properties from the property bag.
     */
    public void Clear();

    /**
     * Gets the value of a property in the property bag as a boolean primitive.
     */
    public boolean GetBoolean(String propertyName);

    /**
     * Gets the value of a property in the property bag as an int primitive.
     */
    public int GetInt32(String propertyName);

    /**
     * Gets the value of a property in the property bag as a long primitive.
     */
    public long GetLong(String propertyName);

    /**
     * Gets the value of a property in the property bag as a double primitive.
     */
    public double GetDouble(String propertyName);

    /**
     * Gets the value of a property in the property bag as a byte primitive.
     */
    public byte GetByte(String propertyName);

    /**
     * Gets the value of a property in the property bag as a string.
     */
    public String GetString(String propertyName);

    /**
     * Gets the value of a property in the property bag as a DateTime.
     */
    public Date GetDateTime(String propertyName);
}
