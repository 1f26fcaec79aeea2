/*
 * Extends the property map with named nested objects and collections of objects, read and written
 * by type.
 */
package com.daldevex.fit.sst.mcosst;

import com.daldevex.fit.sst.IPropertyMap;

import java.util.Collection;

public interface IObjectMap extends IPropertyMap {
	<T> T getObject(String s, Class<T> cls);
	void setObject(String s, Object obj);
	<T> Collection<T> getCollection(String s, Class<T> cls);
	void setCollection(String s, Iterable<?> lst);
}
