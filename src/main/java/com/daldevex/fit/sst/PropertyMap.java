/*
 * Stores named values in a backing Map, keeping nested maps and lists as their raw inner Map or
 * List and other values as given. Writes go through the converter's ToUnderlyingType, while reads
 * and iteration go through FromUnderlyingType, which reuses or builds a wrapper for a raw
 * collection. Each replace, remove or clear tells the converter, so its wrapper cache drops the
 * old value.
 */
package com.daldevex.fit.sst;

import com.daldevex.fit.dotnetcommons.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertyMap extends PropertyMapBase
{
    protected PureJavaConverter _converter = new PureJavaConverter();
    protected Map<String,Object> _map;

    /**
     * Shares the given map rather than copying it, so a wrapper built over a stored raw map reads
     * and writes the parent's own nested entries.
     */
    PropertyMap(Map<String,Object> data){
        _map = data;
    }

    public PropertyMap() {
        this(new SSTHashMap<String, Object>());
    }

    @Override
    public boolean isNull(String name) {
        // A key mapped to null counts as null; a missing key does not.
        return (_map.containsKey(name) && _map.get(name) == null);
    }

    @Override
    public void setNull(String name) {
        Object oldVal = _map.put(name, null);
        _converter.OnUnderlyingTypeRemoved(oldVal);
    }

    @Override
    public boolean hasProperty(String name) {
        return _map.containsKey(name);
    }

    @Override
    public void clearProperty(String name) {
        Object oldVal = _map.remove(name);
        _converter.OnUnderlyingTypeRemoved(oldVal);
    }

    @Override
    public Iterable<String> getPropertyNames() {
        return _map.keySet();
    }

    @Override
    public int getPropertyCount() {
        return _map.size();
    }

    @Override
    public SSTType getPropertyType(String name) {
        Object value = _map.get(name);
        // A missing key and a stored null both give Unknown, because fromObject is handed null in
        // either case.
        return SSTType.fromObject(value);
    }

    @Override
    public void clearAll() {
        _map.clear();
        _converter.OnUnderlyingTypesCleared();
    }

    @Override
    public boolean getIsReadOnly() {
        return false;
    }

    @Override
    protected <T> T getProperty(String name, Class<T> type) {
        Object value;
        // A missing key gives null, while a present key whose value is null or cannot be converted
        // falls back to Utils.defaultValue for the requested type.
        if(!_map.containsKey(name)){
            value = null;
        }else{
            Object property = _map.get(name);
            value = _converter.FromUnderlyingType(property, type);
            if(value == null){
                value = Utils.defaultValue(type);
            }
        }

        return (T) value;
    }

    @Override
    protected <T> void setProperty(String name, T value, Class<T> type) {
        // The value that put displaced is dropped from the wrapper cache once the new one is in
        // place.
        Object oldVal = _map.put(name, _converter.ToUnderlyingType(value));
        _converter.OnUnderlyingTypeRemoved(oldVal);
    }

    @Override
    protected <T> boolean canGetProperty(String name, Class<T> type) {

        return (!_map.containsKey(name)) ? false :
            _converter.CanGetFromUnderlyingType(_map.get(name), type);
    }

    @Override
    protected IPropertyMap newPropertyMap() {
        return new PropertyMap();
    }

    @Override
    protected IPropertyList newPropertyList() {
        return new PropertyList();
    }

    @Override
    public Iterator<PropertyMapEntry> iterator() {
        return new MyIterator(_map);
    }

    private class MyIterator implements Iterator<PropertyMapEntry>
    {
        private Iterator<Map.Entry<String,Object>> _innerIter;
        public MyIterator(Map<String, Object> map) {
            _innerIter = map.entrySet().iterator();
        }

        @Override
        public boolean hasNext() {
            return _innerIter.hasNext();
        }

        @Override
        public PropertyMapEntry next() {
            Map.Entry<String,Object> entry = _innerIter.next();
            String name = entry.getKey();
            Object value = entry.getValue();

            // Raw nested collections are turned back into wrappers here, so iterator callers see
            // IPropertyMap and IPropertyList values, the same kinds the typed getters return.
            if(value instanceof Map){
                value = _converter.FromUnderlyingType(value, IPropertyMap.class);
            }else if(value instanceof List){
                value = _converter.FromUnderlyingType(value, IPropertyList.class);
            }

            return new PropertyMapEntry(name, value, SSTType.fromObject(value));
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    Map<String, Object> getInternalMap() {
        return _map;
    }
}
