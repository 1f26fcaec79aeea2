/*
 * Chooses whether a Binding copies values only to the destination or back too.
 */
package com.daldevex.fit.applications.binding;

public enum BindingMode
{
    OneWay,
    TwoWay,
}
