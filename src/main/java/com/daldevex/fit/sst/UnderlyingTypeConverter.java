/*
 * Keeps a cache from raw stored collections to the wrappers built over them, with hooks that
 * owners call when values are removed or cleared; subclasses supply the conversions.
 */
package com.daldevex.fit.sst;

import com.daldevex.fit.dotnetcommons.Utils;

import java.util.HashMap;

public abstract class UnderlyingTypeConverter
{
    /**
     * Lookups use each key's hashCode and equals, so stored collections need a hash that does not
     * change with their contents.
     */
    protected HashMap<Object, Object> _cachedWrappers = new HashMap<Object, Object>();

    protected <T> T tryGetCachedWrapper(Object wrappee, Class<T> type){
        Object wrapper = _cachedWrappers.get(wrappee);
        return Utils.as(wrapper, type);
    }

    public void OnUnderlyingTypeRemoved(Object value){
        if(value != null)
            _cachedWrappers.remove(value);
    }

    public void OnUnderlyingTypesCleared(){
        _cachedWrappers.clear();
    }

    public abstract Object ToUnderlyingType(Object value);

    public abstract Object FromUnderlyingType(Object value, Class<?> targetType);

    public abstract boolean CanGetFromUnderlyingType(Object value, Class<?> targetType);
}
