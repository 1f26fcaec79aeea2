/*
 * Empty class that declares no fields or methods.
 */
package com.daldevex.fit.dotnet;

public class DummyClass
{
}
