/*
 * Converts a value for the destination and back again for the source.
 */
package com.daldevex.fit.applications.binding;

public interface IConverter
{
    Object Convert(Object value);
    Object ConvertBack(Object value);
}
