/*
 * Process-wide, in-memory store that hands out an object once: get returns it and removes the
 * entry, and a later get under the same key finds nothing.
 */
package com.daldevex.fit.fcmobile.ui.persistence;

import android.util.SparseArray;

import java.util.Random;

public class TempRefs {
    private static SparseArray<Object> _Refs = new SparseArray<Object>();

    private static Random _Rand = new Random();

    public static int put(Object ref) {
        // A random key can match an existing key, in which case that entry is replaced.
        int key = _Rand.nextInt();

        put(key, ref);

        return key;
    }

    public static void put(int key, Object ref) {
        _Refs.put(key, ref);
    }

    public static Object get(int key) {
        Object c = _Refs.get(key);

        _Refs.remove(key);

        return c;
    }
}
