package com.daldevex.fit.dotnet;

/**
 * Placeholder standing in for a .Net wait handle.
 */
public class PseudoWaitHandle {

}
