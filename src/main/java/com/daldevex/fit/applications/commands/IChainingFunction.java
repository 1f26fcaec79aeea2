package com.daldevex.fit.applications.commands;

import com.daldevex.fit.dotnet.IFuncT3;

/// <summary>
/// public Interface to define a chaining function for strategies.
/// </summary>
public interface IChainingFunction extends IFuncT3<Boolean, Boolean, Boolean>
{
}
