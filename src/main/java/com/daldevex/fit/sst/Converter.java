/*
 * Converts loosely typed values into SST value types, and predicts whether such a conversion will
 * succeed. Nothing is kept between calls. convert first returns the value unchanged when it
 * already is an instance of the target class. Otherwise it maps the class to an SSTType with
 * SSTType.fromClass and applies per-type rules: defaults for null, parsing for strings, narrowing
 * for numbers and Base64 for binary data. canConvert does the same type lookup but applies its
 * own, stricter checks, so the two can answer differently for one input; both throw
 * IllegalArgumentException for a class that maps to SSTType.Unknown.
 */
package com.daldevex.fit.sst;

import android.util.Base64;

import com.daldevex.fit.dotnetcommons.Utils;

import java.util.Locale;

import org.apache.commons.lang.math.NumberUtils;

public class Converter
{
    /**
     * Attempts to convert `val` to an instance of `type` using
     * reasonable default conversion values.
     * Throws if `type` is not supported; returns null if `val`
     * cannot be converted to the specified type.
     */
    public static <T> T convert(Object val, Class<T> type)
    {
        boolean valIsNull = val == null;
        boolean valIsString = val instanceof String;
        boolean valIsNumber = val instanceof Number;

        // A value that already is a T is returned here, before the supported-type check, so an
        // unsupported class throws only when val is null or is not an instance of it.
        if (!valIsNull)
        {
            try
            {
                return type.cast(val);
            }
            catch (ClassCastException e) { }
        }

        SSTType sstType = SSTType.fromClass(type);
        if (sstType == SSTType.Unknown)
            throw new IllegalArgumentException(String.format(Locale.US, "The type %s is not supported", type.getName()));

        switch (sstType)
        {
            case Boolean:
                {
                    // Null becomes false. A string is true only when it equals "true" ignoring
                    // case, so "yes" or "1" give false. Numbers and other objects give null.
                    if (valIsNull)
                    {
                        return type.cast(false);
                    }
                    else if (valIsString)
                    {
                        return type.cast(Boolean.parseBoolean((String)val));
                    }
                    else
                    {
                        return null;
                    }
                }
            case Int32:
                {
                    // Null yields 0. NumberUtils.toInt returns 0 instead of throwing for text it
                    // cannot parse, so "12x" and "" both become 0 rather than null.
                    if (valIsNull)
                    {
                        return type.cast(0);
                    }
                    else if (valIsString)
                    {
                        return type.cast( NumberUtils.toInt((String)val));
                    }
                    else if (valIsNumber)
                    {
                        // Any other Number box, such as a Long or Double, is unboxed and narrowed
                        // with an int cast. An Integer never gets here because the first step
                        // returned it.
                        return type.cast((int) Utils.unboxNumber(val));
                    }
                    else
                    {
                        return null;
                    }
                }
            case Double:
                {
                    if (valIsNull)
                    {
                        return type.cast(0.0d);
                    }
                    else if (valIsString)
                    {
                        return type.cast(NumberUtils.toDouble((String) val));
                    }
                    else if (valIsNumber)
                    {
                        return type.cast(Utils.unboxNumber(val));
                    }
                    else
                    {
                        return null;
                    }
                }
            case Int64:
                {
                    if (valIsNull)
                    {
                        return type.cast(0L);
                    }
                    else if (valIsString)
                    {
                        // NumberUtils.toLong likewise maps bad text to 0L, and other Number boxes
                        // are narrowed with a long cast below.
                        return type.cast(NumberUtils.toLong((String)val));
                    }
                    else if (valIsNumber) {
                        return type.cast((long) Utils.unboxNumber(val));
                    }
                    else
                    {
                        return null;
                    }
                }
            case String:
                {
                    // For strings, null stays null, unlike the boolean and numeric cases, which
                    // supply a default.
                    if (valIsNull) {
                        return null;
                    } else if (valIsString) {
                        return type.cast(val);
                    } else if (valIsNumber) {
                        return type.cast(String.valueOf(Utils.unboxNumber(val)));
                    } else if (val instanceof byte[]) {
                        try {
                            String base64 = Base64.encodeToString((byte[]) val, Base64.NO_WRAP);
                            return type.cast(base64);
                        } catch (Exception ex) {
                            return null;
                        }
                    } else {
                        return type.cast(val.toString());
                    }
                }
            case Calendar:
                {
                    // A value that is already a Calendar was returned by the fast path. A string
                    // value is treated as ISO 8601 text; any other value yields null.
                    if (valIsNull)
                    {
                        return null;
                    }
                    else if (valIsString)
                    {
                        return type.cast(Utils.FromISO8601String((String)val));
                    }
                    else
                    {
                        return null;
                    }
                }
            case Binary:
                {
                    // Only text can be decoded, since a byte[] value was already returned by the
                    // first step. Base64.decode throws IllegalArgumentException on malformed
                    // input, which is caught so the method yields null.
                    if (valIsString)
                    {
                        try
                        {
                            return type.cast(Base64.decode((String) val, Base64.NO_WRAP));
                        }
                        catch (Exception ignored) { }
                    }

                    return null;
                }
            // Container targets are delegated to Utils.as and cast, with no parsing.
            case PropertyList: return type.cast(Utils.as(val, IPropertyList.class));
            case PropertyMap: return type.cast(Utils.as(val, IPropertyMap.class));
            default:
                return null;
        }
    }

    /**
     * Checks whether `val` can be converted to an instance of `type`.
     * Returns false if `val` is null or cannot be converted to the specified type.
     */
    public static <T> boolean canConvert(Object val, Class<T> type)
    {
        boolean valIsString;
        boolean valIsNumber;

        // Null is reported as not convertible, even though convert maps null to a default for the
        // boolean and numeric types.
        if (val == null)
        {
            return false;
        }
        else
        {
            valIsString = val instanceof String;
            valIsNumber = val instanceof Number;
        }

        SSTType sstType = SSTType.fromClass(type);
        if (sstType == SSTType.Unknown)
            throw new IllegalArgumentException(String.format(Locale.US, "The type %s is not supported", type.getName()));

        switch (sstType)
        {
            case Boolean:
                {
                    // Boolean.parseBoolean never throws, so every string passes here, including
                    // "abc", which convert reads as false.
                    if (valIsString)
                    {
                        try
                        {
                            Boolean.parseBoolean((String)val);
                            return true;
                        }
                        catch (Exception ignored) { }
                    }
                }
                break;
            case Int32:
                {
                    if (valIsString)
                    {
                        // Integer.parseInt is stricter than the NumberUtils.toInt used by convert:
                        // "12x" fails here, while convert returns 0 for it.
                        try
                        {
                            Integer.parseInt((String)val);
                            return true;
                        }
                        catch (Exception ignored) { }
                    }

                    if (valIsNumber)
                        return true;
                }
                break;
            case Double:
                {
                    if (valIsString)
                    {
                        try
                        {
                            Double.parseDouble((String)val);
                            return true;
                        }
                        catch (Exception ignored) { }
                    }

                    if (valIsNumber)
                        return true;
                }
                break;
            case Int64:
                {
                    if (valIsString)
                    {
                        try
                        {
                            Long.parseLong((String)val);
                            return true;
                        }
                        catch (Exception ignored) { }
                    }

                    if (valIsNumber)
                        return true;
                }
                break;
            // String and Calendar targets accept any non-null value without checking its content.
            case String:
                return true;
            case Calendar:
                return true;
            case Binary:
                {
                    if (valIsString)
                    {
                        // The check is a trial decode: malformed Base64 throws and falls through
                        // to false.
                        try
                        {
                            Base64.decode((String)val, Base64.NO_WRAP);
                            return true;
                        }
                        catch (Exception ignored) { }
                    }
                }
                break;
            case PropertyList: return val instanceof IPropertyList;
            case PropertyMap: return val instanceof IPropertyMap;

            default:
                break;
        }

        // Every case that breaks out of the switch ends here, which means the value was not
        // accepted.
        return false;
    }
}
