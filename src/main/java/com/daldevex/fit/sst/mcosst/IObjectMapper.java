/*
 * Converts objects of a type to and from an IObjectMap.
 */
package com.daldevex.fit.sst.mcosst;

public interface IObjectMapper {
    boolean canMapType(Class<?> cls);

    <T> T getObject(IObjectMap source, Class<T> destType);

    void putObject(Object source, IObjectMap destProps);
}
