/*
 * Supplies every typed IPropertyList accessor by routing it into five abstract primitives:
 * getProperty, setProperty, insertProperty, addProperty and canGetProperty. Each takes an index
 * plus either a value or a Class token naming the wanted type. A subclass such as PropertyList
 * therefore decides how values are stored and converted; the typed methods here add only boxing,
 * unboxing and the choice of Class. The nested-container methods take a fresh empty container from
 * the newPropertyMap or newPropertyList factory, store it through the matching primitive, and
 * return that same instance. The protected list fields hold the typed list views that a subclass
 * creates on request.
 */
package com.daldevex.fit.sst;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("unchecked")
public abstract class PropertyListBase implements IPropertyList {
    /**
     * These are cached typed views. PropertyList fills each one on the first call to its asXList
     * method and returns the same view afterwards, so they stay null until then.
     */
    protected List<Boolean> _boolList;
    protected List<Integer> _intList;
    protected List<Double> _doubleList;
    protected List<Long> _longList;
    protected List<String> _stringList;
    protected List<Calendar> _calendarList;
    protected List<byte[]> _binaryList;

    @Override
    public abstract boolean getIsReadOnly();

    @Override
    public abstract int getCount();

    @Override
    public abstract boolean isNull(int index);

    @Override
    public abstract void setNull(int index);

    @Override
    public abstract SSTType getPropertyType(int index);

    /**
     * For the boxed primitive types this must return a value of type T, because the primitive
     * getters below unbox the result and a null would throw NullPointerException. PropertyList
     * substitutes Utils.defaultValue(type) when conversion yields null.
     */
    protected abstract <T> T getProperty(int index, Class<T> type);

    /**
     * This receives a boxed value: setInt passes an Integer and setLong passes a Long, so the box
     * class is the only sign of which setter was used.
     */
    protected abstract void setProperty(int index, Object value);

    protected abstract void insertProperty(int index, Object value);

    protected abstract void addProperty(Object value);

    protected abstract <T> boolean canGetProperty(int index, Class<T> type);

    /**
     * These factories supply empty nested containers for the setNew, insertNew and addNew methods.
     */
    protected abstract IPropertyList newPropertyList();


    protected abstract IPropertyMap newPropertyMap();

    @Override
    public abstract void clear();

    @Override
    public abstract void removeAt(int index);

    @Override
    public boolean getBool(int index) {
        // Unboxes the Boolean returned by getProperty; getInt, getDouble and getLong follow the
        // same pattern.
        return getProperty(index, Boolean.class);
    }

    @Override
    public void setBool(int index, boolean value) {
        setProperty(index, value);
    }

    @Override
    public void insertBool(int index, boolean value) {
        insertProperty(index, value);
    }

    @Override
    public void addBool(boolean value) {
        addProperty(value);
    }

    @Override
    public boolean canGetBool(int index) {
        return canGetProperty(index, Boolean.class);
    }

    @Override
    public int getInt(int index) {
        return getProperty(index, Integer.class);
    }

    @Override
    public void setInt(int index, int value) {
        setProperty(index, value);
    }

    @Override
    public void insertInt(int index, int value) {
        insertProperty(index, value);
    }

    @Override
    public void addInt(int value) {
        addProperty(value);
    }

    @Override
    public boolean canGetInt(int index) {
        return canGetProperty(index, Integer.class);
    }

    @Override
    public double getDouble(int index) {
        return getProperty(index, Double.class);
    }

    @Override
    public void setDouble(int index, double value) {
        setProperty(index, value);
    }

    @Override
    public void insertDouble(int index, double value) {
        insertProperty(index, value);
    }

    @Override
    public void addDouble(double value) {
        addProperty(value);
    }

    @Override
    public boolean canGetDouble(int index) {
        return canGetProperty(index, Double.class);
    }

    @Override
    public long getLong(int index) {
        return getProperty(index, Long.class);
    }

    @Override
    public void setLong(int index, long value) {
        setProperty(index, value);
    }

    @Override
    public void insertLong(int index, long value) {
        insertProperty(index, value);
    }

    @Override
    public void addLong(long value) {
        addProperty(value);
    }

    @Override
    public boolean canGetLong(int index) {
        return canGetProperty(index, Long.class);
    }

    @Override
    public String getString(int index) {
        return getProperty(index, String.class);
    }

    @Override
    public void setString(int index, String value) {
        setProperty(index, value);
    }

    @Override
    public void insertString(int index, String value) {
        insertProperty(index, value);
    }

    @Override
    public void addString(String value) {
        addProperty(value);
    }

    @Override
    public boolean canGetString(int index) {
        return canGetProperty(index, String.class);
    }

    @Override
    public Calendar getCalendar(int index) {
        // Reference-type getters such as this one and getString return getProperty's result
        // without unboxing, so a null reaches the caller instead of throwing.
        return getProperty(index, Calendar.class);
    }

    @Override
    public void setCalendar(int index, Calendar value) {
        setProperty(index, value);
    }

    @Override
    public void insertCalendar(int index, Calendar value) {
        insertProperty(index, value);
    }

    @Override
    public void addCalendar(Calendar value) {
        addProperty(value);
    }

    @Override
    public boolean canGetCalendar(int index) {
        return (canGetProperty(index, Calendar.class));
    }

    @Override
    public byte[] getBinary(int index) {
        return getProperty(index, byte[].class);
    }

    @Override
    public void setBinary(int index, byte[] value) {
        setProperty(index, value);
    }

    @Override
    public void insertBinary(int index, byte[] value) {
        insertProperty(index, value);
    }

    @Override
    public void addBinary(byte[] value) {
        addProperty(value);
    }

    @Override
    public boolean canGetBinary(int index) {
        return canGetProperty(index, byte[].class);
    }

    @Override
    public IPropertyMap getPropertyMap(int index) {
        return getProperty(index, IPropertyMap.class);
    }

    @Override
    public IPropertyMap setNewPropertyMap(int index) {
        // The returned map is the same instance that was handed to setProperty, so the caller
        // fills it in after this call.
        IPropertyMap newMap = newPropertyMap();
        setProperty(index, newMap);
        return newMap;
    }

    @Override
    public IPropertyMap insertNewPropertyMap(int index) {
        IPropertyMap newMap = newPropertyMap();
        // insertProperty shifts later entries up by one, as List.add(index, value) does in
        // PropertyList.
        insertProperty(index, newMap);
        return newMap;
    }

    @Override
    public IPropertyMap addNewPropertyMap() {
        IPropertyMap newMap = newPropertyMap();
        // In PropertyList this appends, so afterwards the new map sits at index getCount() - 1.
        addProperty(newMap);
        return newMap;
    }

    @Override
    public boolean canGetPropertyMap(int index) {
        return canGetProperty(index, IPropertyMap.class);
    }

    @Override
    public IPropertyList getPropertyList(int index) {
        return getProperty(index, IPropertyList.class);
    }

    @Override
    public IPropertyList setNewPropertyList(int index) {
        // This follows the same create, store and return order as setNewPropertyMap, using the
        // list factory.
        IPropertyList newList = newPropertyList();
        setProperty(index, newList);
        return newList;
    }

    @Override
    public IPropertyList insertNewPropertyList(int index) {
        IPropertyList newList = newPropertyList();
        insertProperty(index, newList);
        return newList;
    }

    @Override
    public IPropertyList addNewPropertyList() {
        IPropertyList newList = newPropertyList();
        addProperty(newList);
        return newList;
    }

    @Override
    public boolean canGetPropertyList(int index) {
        // Whether the stored value can be read as a nested list is decided entirely by the
        // subclass's canGetProperty.
        return canGetProperty(index, IPropertyList.class);
    }
}
