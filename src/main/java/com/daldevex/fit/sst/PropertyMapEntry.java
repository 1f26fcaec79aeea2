/*
 * Holds one name, value and SSTType triple produced while iterating a property map.
 */
package com.daldevex.fit.sst;

public class PropertyMapEntry
{
    public final String Name;
    public final Object Value;
    public final SSTType Type;
    public PropertyMapEntry(String name, Object value, SSTType type)
    {
        Name = name;
        Value = value;
        Type = type;
    }
}
