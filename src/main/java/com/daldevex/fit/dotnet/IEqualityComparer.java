/*
 * Compares two values of type T for equality through a single Equals method.
 */
package com.daldevex.fit.dotnet;

public interface IEqualityComparer<T> {

	public boolean Equals(T x, T y);
}
