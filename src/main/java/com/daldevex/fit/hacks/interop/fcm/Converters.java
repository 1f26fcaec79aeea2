/*
 * Holds a fixed set of IConverter instances, each reading one extra from an incoming Intent and
 * returning it as a typed value. Every one reads the shared Intents.VALUE key. Harnesses pass
 * these to their set handlers, or wrap CONVERTER_PARCELABLE in their own converters that map the
 * parcel back to a framework object. The instances keep no state and are static, so one copy
 * serves every caller and thread.
 */
package com.daldevex.fit.hacks.interop.fcm;

import android.content.Intent;
import android.os.Parcelable;

import com.daldevex.fit.hacks.interop.Intents;

import java.io.Serializable;
import java.util.List;

/**
 * Collection of static Converters for common extracted types.
 * 
 */
public class Converters {

    /**
     * Every converter reads this single key, so a sender must put its payload under Intents.VALUE.
     * Otherwise the primitive converters fall back to their defaults and the object converters get
     * Android's null for a missing extra.
     */
    private final static String VALUE = Intents.VALUE;

    protected final static IConverter<List<Integer>> CONVERTER_INTEGER_LIST = new IConverter<List<Integer>>()
    {
        @Override
        public List<Integer> convert(Intent val) {
            return val.getIntegerArrayListExtra(VALUE);
        }
    };

    protected final static IConverter<Integer> CONVERTER_INTEGER = new IConverter<Integer>()
    {
        @Override
        public Integer convert(Intent val) {
            // A missing extra yields 0, so an absent value and an explicit 0 look the same to the
            // caller.
            return val.getIntExtra(VALUE, 0);
        }
    };

    protected final static IConverter<Parcelable> CONVERTER_PARCELABLE = new IConverter<Parcelable>()
    {
        @Override
        public Parcelable convert(Intent val) {
            return val.getParcelableExtra(VALUE);
        }
    };

    protected final static IConverter<Boolean> CONVERTER_BOOLEAN = new IConverter<Boolean>()
    {
        @Override
        public Boolean convert(Intent val) {
            // A missing extra yields false, so a set request sent without a value reads as false.
            return val.getBooleanExtra(VALUE, false);
        }
    };

    protected final static IConverter<Double> CONVERTER_DOUBLE = new IConverter<Double>()
    {
        @Override
        public Double convert(Intent val) {
            // A missing extra yields 0.0, with the same ambiguity as the integer converter.
            return val.getDoubleExtra(VALUE, 0.0);
        }
    };

    protected final static IConverter<List<Parcelable>> CONVERTER_PARCELABLE_LIST = new IConverter<List<Parcelable>>()
    {
        @Override
        public List<Parcelable> convert(Intent val) {
            return val.getParcelableArrayListExtra(VALUE);
        }
    };

    protected final static IConverter<Serializable> CONVERTER_SERIALIZABLE = new IConverter<Serializable>()
    {
        @Override
        public Serializable convert(Intent val) {
            return val.getSerializableExtra(VALUE);
        }
    };

}
