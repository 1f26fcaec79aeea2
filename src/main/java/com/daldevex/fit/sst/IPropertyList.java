/*
 * Declares an index-addressed, iterable list of SST values. Each value type, from boolean to
 * nested list, has a getter, a setter, an insert, an add and a canGet check. PropertyListBase
 * routes these typed methods into a few abstract primitives. The setNew, insertNew and addNew
 * methods create an empty nested map or list, store it, and return it for the caller to fill. The
 * asXList methods expose the same entries as typed java.util.List views.
 */
package com.daldevex.fit.sst;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("unused")
public interface IPropertyList extends Iterable<PropertyListEntry>
{
    int getCount();
    /**
     * Gives the SSTType of the stored value itself, which can differ from the type a getter
     * converts that value to.
     */
    SSTType getPropertyType(int index);
    void clear();
    void removeAt(int index);
    boolean getIsReadOnly();
    boolean isNull(int index);
    void setNull(int index);

    boolean getBool(int index);

    void setBool(int index, boolean value);

    void insertBool(int index, boolean value);

    void addBool(boolean value);

    boolean canGetBool(int index);

    int getInt(int index);

    void setInt(int index, int value);

    void insertInt(int index, int value);

    void addInt(int value);

    boolean canGetInt(int index);

    double getDouble(int index);

    void setDouble(int index, double value);

    void insertDouble(int index, double value);

    void addDouble(double value);

    boolean canGetDouble(int index);

    long getLong(int index);

    void setLong(int index, long value);

    void insertLong(int index, long value);

    void addLong(long value);

    boolean canGetLong(int index);

    String getString(int index);

    void setString(int index, String value);

    void insertString(int index, String value);

    void addString(String value);

    boolean canGetString(int index);

    Calendar getCalendar(int index);

    void setCalendar(int index, Calendar value);

    void insertCalendar(int index, Calendar value);

    void addCalendar(Calendar value);

    boolean canGetCalendar(int index);

    byte[] getBinary(int index);

    void setBinary(int index, byte[] value);

    void insertBinary(int index, byte[] value);

    void addBinary(byte[] value);

    boolean canGetBinary(int index);

    IPropertyMap getPropertyMap(int index);

    IPropertyMap setNewPropertyMap(int index);

    IPropertyMap insertNewPropertyMap(int index);

    IPropertyMap addNewPropertyMap();

    boolean canGetPropertyMap(int index);

    IPropertyList getPropertyList(int index);

    IPropertyList setNewPropertyList(int index);

    IPropertyList insertNewPropertyList(int index);

    IPropertyList addNewPropertyList();

    boolean canGetPropertyList(int index);

    List<Boolean> asBoolList();

    List<Integer> asIntList();

    List<Long> asLongList();

    List<Double> asDoubleList();

    List<String> asStringList();

    List<byte[]> asBinaryList();
}
