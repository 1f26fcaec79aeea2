/*
 * Attaches a string tag to any non-null object through one static weak map, so a tag never keeps
 * its object alive.
 */
package com.daldevex.fit.dotnetcommons;

import java.util.WeakHashMap;

public class DebugInfo
{
    private static WeakHashMap<Object, String> _Map = new WeakHashMap<Object, String>();

    public String getTag(Object obj)
    {
        return obj == null ? null : _Map.get(obj);
    }

    public static void setTag(Object obj, String value)
    {
        if (obj != null)
            _Map.put(obj, value);
    }
}
