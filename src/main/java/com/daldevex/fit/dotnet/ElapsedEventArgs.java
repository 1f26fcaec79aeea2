/*
 * Event data with no fields of its own beyond EventArgs.
 */
package com.daldevex.fit.dotnet;

public class ElapsedEventArgs extends EventArgs
{
}
