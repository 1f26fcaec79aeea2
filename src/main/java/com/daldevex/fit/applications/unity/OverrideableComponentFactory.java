package com.daldevex.fit.applications.unity;

import java.lang.reflect.Type;
import java.util.Properties;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.ComponentMonitor;
import org.picocontainer.LifecycleStrategy;
import org.picocontainer.Parameter;
import org.picocontainer.PicoCompositionException;
import org.picocontainer.PicoContainer;
import org.picocontainer.behaviors.AbstractBehavior;
import org.picocontainer.behaviors.AbstractBehaviorFactory;
import org.picocontainer.behaviors.OptInCaching;
import org.picocontainer.injectors.AnnotatedMethodInjection;
import org.picocontainer.injectors.CompositeInjection;
import org.picocontainer.injectors.ForgetfulConstructorInjection;

/**
 * The component factory of PicoUnityContainer. Each adapter asks the overrider first; otherwise a
 * CACHE (Singleton) registration keeps one instance and any other builds a new one per resolve,
 * through the constructor and then the picocontainer @Inject methods. The container's monitor is
 * handed to the injectors, so it sees every instantiation.
 */
public class OverrideableComponentFactory extends AbstractBehaviorFactory
{
	private final IComponentOverrider _overrider;

	public OverrideableComponentFactory(IComponentOverrider overrider)
	{
		_overrider = overrider;
		// Forgetful: the constructor is chosen again on every build, because per-call overrides
		// change which dependencies are there.
		wrap(new OptInCaching().wrap(new CompositeInjection(
			new ForgetfulConstructorInjection(), new AnnotatedMethodInjection())));
	}

	@Override
	public <T> ComponentAdapter<T> createComponentAdapter(ComponentMonitor componentMonitor,
		LifecycleStrategy lifecycleStrategy, Properties componentProperties, Object componentKey,
		Class<T> componentImplementation, Parameter... parameters) throws PicoCompositionException
	{
		return new Overrideable<T>(_overrider, super.createComponentAdapter(componentMonitor,
			lifecycleStrategy, componentProperties, componentKey, componentImplementation, parameters));
	}

	/**
	 * Adapters added as they are (instances, aliases, per-call overrides) can be overridden too.
	 */
	@Override
	public <T> ComponentAdapter<T> addComponentAdapter(ComponentMonitor componentMonitor,
		LifecycleStrategy lifecycleStrategy, Properties componentProperties, ComponentAdapter<T> adapter)
	{
		return new Overrideable<T>(_overrider, super.addComponentAdapter(componentMonitor,
			lifecycleStrategy, componentProperties, adapter));
	}

	/**
	 * Returns the overrider's value for the key when it has one, else the delegate's instance.
	 */
	private static class Overrideable<T> extends AbstractBehavior<T>
	{
		private final IComponentOverrider _overrider;

		Overrideable(IComponentOverrider overrider, ComponentAdapter<T> delegate)
		{
			super(delegate);
			_overrider = overrider;
		}

		@Override
		public T getComponentInstance(PicoContainer container, Type into) throws PicoCompositionException
		{
			if (getComponentKey() instanceof Class)
			{
				T value = _overrider.<T>override((Class<? super T>) getComponentKey());
				if (value != null)
				{
					return value;
				}
			}
			return super.getComponentInstance(container, into);
		}

		@Override
		public String getDescriptor()
		{
			return "Overrideable-";
		}
	}
}
