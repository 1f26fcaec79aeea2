/*
 * Declares the name-keyed counterpart of IPropertyList: SST values stored under property names,
 * each value type having a getter, a setter and a canGet check. There are no insert or add
 * methods, because a value is placed by naming it. Nested containers are created through
 * setNewPropertyList and setNewPropertyMap. Iterating yields PropertyMapEntry items.
 */
package com.daldevex.fit.sst;

import java.util.Calendar;

/**
 * SST Property Map interface
 */
@SuppressWarnings("unused")
public interface IPropertyMap extends Iterable<PropertyMapEntry>
{
    Iterable<String> getPropertyNames();
    int getPropertyCount();
    SSTType getPropertyType(String propertyName);
    boolean hasProperty(String propertyName);
    void clearProperty(String propertyName);
    void clearAll();
    boolean getIsReadOnly();
    boolean isNull(String propertyName);

    void setNull(String propertyName);

    boolean getBool(String propertyName);

    void setBool(String propertyName, boolean value);

    int getInt(String propertyName);

    void setInt(String propertyName, int value);

    boolean canGetInt(String propertyName);

    double getDouble(String propertyName);

    void setDouble(String propertyName, double value);

    boolean canGetDouble(String propertyName);

    long getLong(String propertyName);

    void setLong(String propertyName, long value);

    boolean canGetLong(String propertyName);

    String getString(String propertyName);

    void setString(String propertyName, String value);

    boolean canGetString(String propertyName);

    Calendar getCalendar(String propertyName);

    void setCalendar(String propertyName, Calendar value);

    boolean canGetCalendar(String propertyName);

    byte[] getBinary(String propertyName);

    void setBinary(String propertyName, byte[] value);

    boolean canGetBinary(String propertyName);

    IPropertyList getPropertyList(String name);

    IPropertyList setNewPropertyList(String name);

    boolean canGetPropertyList(String propertyName);

    IPropertyMap getPropertyMap(String name);

    IPropertyMap setNewPropertyMap(String name);

    boolean canGetPropertyMap(String propertyName);

    /**
     * This check belongs with getBool and setBool even though it is declared apart from them.
     */
    boolean canGetBool(String propertyName);
}
