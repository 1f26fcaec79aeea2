package com.daldevex.fit.sst;

import com.daldevex.fit.dotnetcommons.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PropertyList extends PropertyListBase {
    protected PureJavaConverter _converter = new PureJavaConverter();
    protected List<Object> _list;

    // Wraps `list` directly, so the caller and this instance share the same storage.
    PropertyList(List<Object> list) {
        _list = list;
    }

    /**
     * Initializes a new instance of the {@link PropertyList} class.
     */
    public PropertyList() {
        this(new SSTArrayList());
    }

    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public void clear() {
        _list.clear();
        // Clear first, then notify, so the converter sees the list already empty.
        _converter.OnUnderlyingTypesCleared();
    }

    @Override
    public void removeAt(int index) {
        Object oldVal = _list.remove(index);
        _converter.OnUnderlyingTypeRemoved(oldVal);
    }

    /**
     * Checks to see if the element at the specified index is null.
     *
     * @param index Index
     * @return True if null, false otherwise.
     */
    @Override
    public boolean isNull(int index) {
        return _list.get(index) == null;
    }

    @Override
    public void setNull(int index) {
        // The replaced value counts as removed, just as with removeAt.
        Object oldVal = _list.set(index, null);
        _converter.OnUnderlyingTypeRemoved(oldVal);
    }


    @Override
    public SSTType getPropertyType(int index) {
        return SSTType.fromObject(_list.get(index));
    }

    /**
     * Get whether or not this PropertyList is read only.
     */
    @Override
    public boolean getIsReadOnly() {
        return false;
    }

    /**
     * Gets the property at the specified index and converts it
     * to the specified type.
     *
     * @param index Index
     * @param type  Type
     */
    @Override
    protected <T> T getProperty(int index, Class<T> type) {
        Object property = _list.get(index);
        Object value = _converter.FromUnderlyingType(property, type);

        // Unconvertible values fall back to the type default, because PropertyListBase unboxes
        // results such as getInt's and a null would throw.
        if (value == null)
            value = Utils.defaultValue(type);
        return (T) value;
    }

    /**
     * Sets the value at the specified index.
     *
     * @param index Index
     * @param value New value
     */
    @Override
    protected void setProperty(int index, Object value) {
        // set returns the displaced value, which is reported only after the new one is stored.
        Object oldVal = _list.set(index, _converter.ToUnderlyingType(value));
        _converter.OnUnderlyingTypeRemoved(oldVal);
    }

    /**
     * Inserts the value at the specified index.
     *
     * @param index Index
     * @param value Value to insert
     */
    @Override
    protected void insertProperty(int index, Object value) {
        // Nothing is replaced here, so no removal is reported.
        _list.add(index, _converter.ToUnderlyingType(value));
    }

    /**
     * Adds a property to this list.
     *
     * @param value Value to add
     */
    @Override
    protected void addProperty(Object value) {
        _list.add(_converter.ToUnderlyingType(value));
    }

    /**
     * Gets whether or not the specified property can be coerced to the specified type.
     *
     * @param index Index
     * @param type  Type
     */
    @Override
    protected <T> boolean canGetProperty(int index, Class<T> type) {
        Object value = _list.get(index);
        return _converter.CanGetFromUnderlyingType(value, type);
    }


    /**
     * Creates a new {@link PropertyList}
     */
    @Override
    protected IPropertyList newPropertyList() {
        return new PropertyList();
    }

    /**
     * Creates a new {@link PropertyMap}
     */
    @Override
    protected IPropertyMap newPropertyMap() {
        return new PropertyMap();
    }

    @Override
    public List<Boolean> asBoolList() {
        if (_boolList == null) {
            // Each view is created once and cached. It reads _list through Converter rather than
            // _converter, and its writes reach _list without ToUnderlyingType.
            _boolList = (List) new ObjectListWrapper(_list, Boolean.class);
        }

        return (List) _boolList;
    }

    @Override
    public List<Integer> asIntList() {
        if (_intList == null) {
            _intList = (List) new ObjectListWrapper(_list, Integer.class);
        }

        return (List) _intList;
    }

    @Override
    public List<Double> asDoubleList() {
        if (_doubleList == null) {
            _doubleList = (List) new ObjectListWrapper(_list, Double.class);
        }

        return (List) _doubleList;
    }

    @Override
    public List<Long> asLongList() {
        if (_longList == null) {
            _longList = (List) new ObjectListWrapper(_list, Long.class);
        }

        return (List) _longList;
    }

    @Override
    public List<String> asStringList() {
        if (_stringList == null) {
            _stringList = new ObjectListWrapper(_list, String.class);
        }

        return (List) _stringList;
    }

    @Override
    public List<byte[]> asBinaryList() {
        if (_binaryList == null) {
            _binaryList = (List) new ObjectListWrapper(_list, byte[].class);
        }

        return (List) _binaryList;
    }

    private class MyIterator implements Iterator<PropertyListEntry> {
        private Iterator<Object> _innerIter;

        public MyIterator(List<Object> list) {
            _innerIter = list.iterator();
        }

        @Override
        public boolean hasNext() {
            return _innerIter.hasNext();
        }

        @Override
        public PropertyListEntry next() {
            Object value = _innerIter.next();
            // Nested containers are stored in their underlying Map or List form, so they are
            // wrapped as IPropertyMap or IPropertyList before being exposed.
            if (value instanceof Map) {
                value = _converter.FromUnderlyingType(value, IPropertyMap.class);
            } else if (value instanceof List) {
                value = _converter.FromUnderlyingType(value, IPropertyList.class);
            }

            return new PropertyListEntry(value, SSTType.fromObject(value));
        }

        @Override
        public void remove() {
            // Removal is not offered through this iterator. Use removeAt so the converter is
            // notified.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Iterator<PropertyListEntry> iterator() {
        return new MyIterator(_list);
    }

    // Returns the live backing list, not a copy.
    List<Object> getInternalList() {
        return _list;
    }
}
