package com.daldevex.fit.applications.unity;

import java.lang.reflect.Type;

import org.picocontainer.PicoContainer;
import org.picocontainer.adapters.AbstractAdapter;

/**
 * A value given to one Resolve call for a dependency type. It is a pico adapter (key = type,
 * instance = value), so the container can add it for the call and remove it afterwards.
 */
public class DependencyOverride extends AbstractAdapter<Object>
{
	private final Object _value;

	public DependencyOverride(Class<?> type, Object value)
	{
		super(type, value.getClass());
		_value = value;
	}

	public Class<?> getDependencyType()
	{
		return (Class<?>) getComponentKey();
	}

	public Object getOverrideValue()
	{
		return _value;
	}

	@Override
	public Object getComponentInstance(PicoContainer container, Type into)
	{
		return _value;
	}

	@Override
	public void verify(PicoContainer container)
	{
	}

	@Override
	public String getDescriptor()
	{
		return "DependencyOverride";
	}
}
