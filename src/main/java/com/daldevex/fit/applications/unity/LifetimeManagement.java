package com.daldevex.fit.applications.unity;

/**
 * How long a registered type's instance lives: None builds a new one per resolve, Singleton keeps
 * the first one.
 */
public enum LifetimeManagement
{
	None,
	Singleton
}
