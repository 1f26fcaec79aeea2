package com.daldevex.fit.dotnet;

/**
 * Wrapper interface allowing us to simulate .NET delegates.
 *
 */
public interface IDelegate {

}
