/*
 * Creates typed storage delegates per path and applies their staged writes.
 */
package com.daldevex.fit.dotnetcommons.treesettings;

public interface IStorageProvider
{
    <T> IStorageDelegate<T> getStorageDelegate(String propertyPath, Class<T> dataType);
    void commit();
}
