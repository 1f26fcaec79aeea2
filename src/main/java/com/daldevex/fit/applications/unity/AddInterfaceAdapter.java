package com.daldevex.fit.applications.unity;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.behaviors.AbstractBehavior;

/**
 * The component of an existing adapter under another key, so one (singleton) instance answers
 * several interfaces.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AddInterfaceAdapter extends AbstractBehavior
{
	private final Class<?> _key;

	public AddInterfaceAdapter(Class<?> key, ComponentAdapter<?> existing)
	{
		super(existing);
		_key = key;
	}

	@Override
	public Object getComponentKey()
	{
		return _key;
	}

	/**
	 * The key, not the existing implementation: pico matches by-type lookups against the
	 * implementation, and a second match for the same component would make them ambiguous.
	 */
	@Override
	public Class getComponentImplementation()
	{
		return _key;
	}

	@Override
	public String getDescriptor()
	{
		return "AddInterface-";
	}
}
