/*
 * Combines several source values into one destination value for MultiBinding.
 */
package com.daldevex.fit.applications.binding;

public interface IMultiConverter
{
    Object Convert(Object[] values);
}
