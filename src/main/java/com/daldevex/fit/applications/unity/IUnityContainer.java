package com.daldevex.fit.applications.unity;

import com.daldevex.fit.dotnet.IActionT;

/**
 * Registers and resolves the app's components (a Unity-style container; PicoUnityContainer
 * implements it over PicoContainer).
 */
public interface IUnityContainer
{
	/**
	 * Maps fromType to toType; each Resolve builds a new instance.
	 */
	<T> void RegisterType(Class<T> fromType, Class<? extends T> toType);

	<T> void RegisterType(Class<T> fromType, Class<? extends T> toType, LifetimeManagement lifetime);

	<T> void RegisterInstance(Class<T> tInterface, T instance);

	/**
	 * The instance already registered or created under type, or null; never creates one.
	 */
	<T> T ResolveExisting(Class<T> type);

	<T> T Resolve(Class<T> type);

	/**
	 * Resolves type, with the given values standing in for their dependency types during this call
	 * only.
	 */
	<T> T Resolve(Class<T> type, DependencyOverride... dependencyOverrides);

	/**
	 * Returns the existing instance of type and runs cb with it, or, if none exists yet, runs cb
	 * once when one is created.
	 */
	<T> T ResolveExistingOrCallback(Class<T> type, IActionT<T> cb);

	/**
	 * The live registered or created instances assignable to type.
	 */
	<T> Iterable<T> getInstancesOfType(Class<T> type);
}
