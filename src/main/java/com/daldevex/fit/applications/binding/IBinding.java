/*
 * Binding contract whose only requirement is disposal, inherited from IDisposable.
 */
package com.daldevex.fit.applications.binding;

import com.daldevex.fit.dotnet.IDisposable;

public interface IBinding extends IDisposable
{
}
