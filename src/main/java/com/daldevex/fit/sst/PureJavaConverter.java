/*
 * Translates between the wrapper objects callers see and the raw values a PropertyMap stores.
 * Nested PropertyMap and PropertyList wrappers are stored as their inner Map or List, and the
 * inherited cache maps that collection back to its wrapper so reads return the same wrapper.
 * Scalars pass through unchanged on write and go through Converter on read when the stored type
 * differs from the requested one.
 */
package com.daldevex.fit.sst;

import java.util.List;
import java.util.Map;

public class PureJavaConverter extends UnderlyingTypeConverter
{

    @Override
    public Object ToUnderlyingType(Object value) {
        Object underlying;

        if (value == null) {
            underlying = null;
        } else {
            SSTType propType = SSTType.fromObject(value);
            switch (propType) {
                case PropertyMap:
                    underlying = ((PropertyMap)value).getInternalMap();
                    // Caching here means a later FromUnderlyingType on this map yields the very
                    // wrapper that was stored.
                    _cachedWrappers.put(underlying, value);
                    break;
                case PropertyList:
                    underlying = ((PropertyList)value).getInternalList();
                    _cachedWrappers.put(underlying, value);
                    break;
                default:
                    underlying = value;
                    break;
            }
        }
        return underlying;
    }

    @Override
    public Object FromUnderlyingType(Object value, Class<?> targetType) {
        Object result = null;
        if(value != null){
            // A stored value already of the requested type is returned as is, for example an
            // Integer read with Integer.class.
            if(targetType.isInstance(value) || (targetType.isAssignableFrom(value.getClass()))) {
                result = value;
            }
            else
            {
                if (value instanceof Map && targetType == IPropertyMap.class) {
                    result = tryGetCachedWrapper(value, IPropertyMap.class);
                    if(result == null){
                        // With no cached wrapper, a new PropertyMap shares the raw map and is
                        // cached, so the next read reuses it.
                        result = new PropertyMap((Map<String,Object>)value);
                        _cachedWrappers.put(value, result);
                    }
                }else if (value instanceof List && targetType == IPropertyList.class) {
                    result = tryGetCachedWrapper(value, IPropertyList.class);
                    if (result == null) {
                        result = new PropertyList((java.util.List<Object>)value);
                        _cachedWrappers.put(value, result);
                    }
                }
                else
                {
                    // Any other mismatch is left to Converter; a failure returns null, which
                    // PropertyMap then replaces with a default.
                    try{
                        result = Converter.convert(value, targetType);
                    }catch(Exception e){
                        // unconvertible values yield null
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean CanGetFromUnderlyingType(Object value, Class<?> targetType) {
        boolean canGet = true;
        // A null stored value is never readable, whatever the requested type.
        if(value == null){
            canGet = false;
        }else if((targetType.isInstance(value)) || (targetType.isAssignableFrom(value.getClass())) ||
                (value instanceof Map && targetType == IPropertyMap.class) ||
                (value instanceof List && targetType == IPropertyList.class) ){
            // directly obtainable without conversion
        }else {
            canGet = Converter.canConvert(value, targetType);
        }
        return canGet;
    }


}
