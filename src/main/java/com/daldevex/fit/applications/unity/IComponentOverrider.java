package com.daldevex.fit.applications.unity;

/**
 * Asked before a component is built or returned: a non-null answer stands in for it.
 */
public interface IComponentOverrider
{
	/**
	 * The value to use for clazz, or null when there is no override.
	 */
	<T> T override(Class<? super T> clazz);
}
