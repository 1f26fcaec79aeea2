/*
 * Turns each typed getter, setter and check into a call on one of three generic hooks,
 * getProperty, setProperty and canGetProperty, passing the boxed class of the type as a token.
 * Subclasses supply those hooks, the factories for nested containers and the remaining abstract
 * queries, so storage and conversion live entirely in the subclass. Primitive getters unbox
 * whatever the hook returns, and primitive setters box their argument.
 */
package com.daldevex.fit.sst;

import java.util.Calendar;

public abstract class PropertyMapBase implements IPropertyMap
{
    @Override
    public boolean getBool(String name) {
        // The Boolean returned by the hook is unboxed into the primitive result.
        return getProperty(name, Boolean.class);
    }

    @Override
    public void setBool(String name, boolean value) {
        setProperty(name, value, Boolean.class);
    }

    @Override
    public boolean canGetBool(String name) {
        return canGetProperty(name, Boolean.class);
    }

    @Override
    public int getInt(String name) {
        return getProperty(name, Integer.class);
    }

    @Override
    public void setInt(String name, int value) {
        // The int is boxed to Integer before reaching setProperty, matching the Integer.class
        // token.
        setProperty(name, value,Integer.class);
    }

    @Override
    public boolean canGetInt(String name) {
        return canGetProperty(name, Integer.class);
    }

    @Override
    public double getDouble(String name) {
        return getProperty(name,Double.class);
    }

    @Override
    public void setDouble(String name, double value) {
        setProperty(name, value,Double.class);
    }

    @Override
    public boolean canGetDouble(String name) {
        return canGetProperty(name, Double.class);
    }

    @Override
    public long getLong(String name) {
        return getProperty(name, Long.class);
    }

    @Override
    public void setLong(String name, long value) {
        setProperty(name, value,Long.class);
    }

    @Override
    public boolean canGetLong(String name) {
        return canGetProperty(name, Long.class);
    }

    @Override
    public String getString(String name) {
        return getProperty(name,String.class);
    }

    @Override
    public void setString(String name, String value) {
        setProperty(name, value,String.class);
    }

    @Override
    public boolean canGetString(String name) {
        return canGetProperty(name, String.class);
    }

    @Override
    public Calendar getCalendar(String name) {
        return getProperty(name, Calendar.class);
    }

    @Override
    public void setCalendar(String name, Calendar value) {
        setProperty(name, value, Calendar.class);
    }

    @Override
    public boolean canGetCalendar(String name) {
        return canGetProperty(name, Calendar.class);
    }

    @Override
    public byte[] getBinary(String name) {
        // byte[].class is passed as the token, so binary values are fetched and checked as a plain
        // byte array.
        return getProperty(name, byte[].class);
    }

    @Override
    public void setBinary(String name, byte[] value) {
        setProperty(name, value, byte[].class);
    }

    @Override
    public boolean canGetBinary(String name) {
        return canGetProperty(name, byte[].class);
    }

    @Override
    public IPropertyMap getPropertyMap(String name) {
        return getProperty(name, IPropertyMap.class);
    }

    @Override
    public IPropertyMap setNewPropertyMap(String name) {
        // The new container is stored first and then returned, so callers fill it after it is
        // already attached; this works when the subclass keeps the container's own storage, as
        // PropertyMap does by storing the wrapper's inner map.
        IPropertyMap value = newPropertyMap();
        setProperty(name, value, IPropertyMap.class);
        return value;
    }

    @Override
    public boolean canGetPropertyMap(String name) {
        return canGetProperty(name, IPropertyMap.class);
    }

    @Override
    public IPropertyList getPropertyList(String name) {
        return getProperty(name, IPropertyList.class);
    }

    @Override
    public IPropertyList setNewPropertyList(String name) {
        // Same order as setNewPropertyMap: the empty list is attached under the name, then handed
        // back for filling.
        IPropertyList value = newPropertyList();
        setProperty(name, value, IPropertyList.class);
        return value;
    }

    @Override
    public boolean canGetPropertyList(String name) {
        return canGetProperty(name, IPropertyList.class);
    }

    /**
     * Implementations decide whether the stored value can be read as the given class token; every
     * canGet method above relies on it alone.
     */
    protected abstract <T> boolean canGetProperty(String name, Class<T> type);

    @Override
    public abstract void clearAll();

    @Override
    public abstract void clearProperty(String name);

    @Override
    public abstract boolean getIsReadOnly();

    /**
     * Called by every typed getter with the boxed class; what it returns for a missing or
     * unconvertible name is up to the implementation.
     */
    protected abstract <T> T getProperty(String name, Class<T> type);

    @Override
    public abstract int getPropertyCount();

    @Override
    public abstract Iterable<String> getPropertyNames();

    @Override
    public abstract SSTType getPropertyType(String name);

    @Override
    public abstract boolean hasProperty(String name);

    @Override
    public abstract boolean isNull(String name);

    protected abstract IPropertyList newPropertyList();

    protected abstract IPropertyMap newPropertyMap();

    @Override
    public abstract void setNull(String name);

    /**
     * Receives the boxed value together with its class token; setNewPropertyMap and
     * setNewPropertyList also use it to store freshly created containers.
     */
    protected abstract <T> void setProperty(String name, T value, Class<T> type);

}
