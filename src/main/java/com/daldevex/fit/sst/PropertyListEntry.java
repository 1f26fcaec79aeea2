package com.daldevex.fit.sst;

/**
 * Helper class to encapsulate a value in a {@link IPropertyList}
 */
@SuppressWarnings("ALL")
public class PropertyListEntry {
    /**
     * SST type of Value, fixed when the entry is created.
     */
    public final SSTType Type;
    public final Object Value;

    public PropertyListEntry(Object value, SSTType type) {
        Value = value;
        Type = type;
    }
}
