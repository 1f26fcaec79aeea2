/*
 * HashMap whose hashCode comes from a private per-instance object, so it stays fixed as entries
 * change and the map can serve as a wrapper-cache key.
 */
package com.daldevex.fit.sst;

import java.util.HashMap;
import java.util.Map;

public class SSTHashMap<K,V> extends HashMap<K,V>
{
    private Object _hashObj = new Object();

    public SSTHashMap() {
        super();
    }

    public SSTHashMap(int capacity) {
        super(capacity);
    }

    public SSTHashMap(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    public SSTHashMap(Map<? extends K, ? extends V> map) {
        super(map);
    }

    @Override
    public int hashCode() {
        return _hashObj.hashCode();
    }

}
