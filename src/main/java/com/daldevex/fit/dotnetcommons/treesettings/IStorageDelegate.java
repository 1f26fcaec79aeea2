/*
 * Reads and writes one stored value at a path, optionally under a named sub-key.
 */
package com.daldevex.fit.dotnetcommons.treesettings;

public interface IStorageDelegate<T>
{
    T getValue(String name, T defaultValue);
    T getValue(T defaultValue);

    void setValue(String name, T value);
    void setValue(T value);
}
