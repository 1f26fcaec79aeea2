/*
 * Adapts a PicoContainer to a Unity-style registration and resolution API. Registrations go into
 * _pico, and singletons are marked CACHE. A second singleton registration of an implementation
 * that is already registered is aliased onto the existing adapter through AddInterfaceAdapter.
 * Each instance Pico builds is reported to MyComponentMonitor, which records it weakly in
 * _existingInstances and runs any callbacks queued by ResolveExistingOrCallback. Resolve applies
 * DependencyOverride values either as temporary adapters or through _curDepOverrides, which
 * MyOverrider exposes to the OverrideableComponentFactory, and removes both before it returns.
 * Each public method except the constructor runs under _lock.
 */
package com.daldevex.fit.applications.unity;

import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.WeakCollection;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.picocontainer.Characteristics;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.monitors.NullComponentMonitor;

public class PicoUnityContainer implements IUnityContainer
{
	private Object _lock;
	private DefaultPicoContainer _pico;
	/**
	 * Maps a registration key or Pico component key to the last instance seen for it. The instance
	 * is held weakly, so this map never keeps it alive, and dead entries are pruned lazily by
	 * ResolveExisting and getInstancesOfType.
	 */
	private Map<Object, WeakReference<Object>> _existingInstances;
	/**
	 * Holds overrides for dependency types that already have an adapter; it is valid only during
	 * one Resolve call and is cleared in its finally block.
	 */
	private Map<Class<?>, Object> _curDepOverrides;
	/**
	 * Holds callbacks waiting for the first instance of a type to be built; an entry is removed
	 * once its callbacks have run.
	 */
	private Map<Class<?>, WeakCollection<IActionT<?>>> _resolveCallbacks;

	public PicoUnityContainer()
	{
		_lock = new Object();
		_pico = new DefaultPicoContainer(new OverrideableComponentFactory(new MyOverrider()));
		_pico.changeMonitor(new MyComponentMonitor());
		_existingInstances = new HashMap<Object, WeakReference<Object>>();
		_curDepOverrides = new HashMap<Class<?>, Object>();
		_resolveCallbacks = new HashMap<Class<?>, WeakCollection<IActionT<?>>>();

		// Registering itself lets Resolve(IUnityContainer.class) and ResolveExisting return this
		// container.
		this.RegisterInstance(IUnityContainer.class, this);
	}

	public <T> void RegisterType(Class<T> fromType, Class<? extends T> toType)
	{
		this.RegisterType(fromType, toType, LifetimeManagement.None);
	}

	@SuppressWarnings("unchecked")
	public <T> void RegisterType(Class<T> fromType, Class<? extends T> toType, LifetimeManagement lifetime)
	{
		synchronized (_lock)
		{
			// Example: after RegisterType(A, Impl, Singleton), a call RegisterType(B, Impl,
			// Singleton) finds A's adapter, adds an alias keyed by B over it, and returns without
			// adding a second component.
			if (lifetime == LifetimeManagement.Singleton)
			{
				//short-cut for sharing same instances across interfaces
				for (ComponentAdapter<?> adapter : _pico.getComponentAdapters())
				{
					if (adapter.getComponentKey() instanceof Class &&
						adapter.getComponentKey() != fromType && //we're not replacing what we're registering
						adapter.getComponentImplementation() == toType)
					{
						//we want to register our class as the key for the instance we want,
						//as well as our type.
						//we'll alias the existing adapter with our desired interface
						_pico.addAdapter(new AddInterfaceAdapter(fromType, adapter));
						return;
					}
				}
			}

			MutablePicoContainer container;
			switch (lifetime)
			{
				case Singleton:
					// CACHE makes Pico keep the first instance it builds; every other lifetime
					// registers plainly.
					container = _pico.as(Characteristics.CACHE);
					break;
				default:
					container = _pico;
					break;
			}
			container.addComponent(fromType, toType);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> void RegisterInstance(Class<T> tInterface, T instance)
	{
		synchronized (_lock)
		{
			// Recorded before the adapter check, so ResolveExisting finds the instance on both
			// paths below.
			_existingInstances.put(tInterface, new WeakReference<Object>(instance));

			//add this as the instance to return
			Collection<ComponentAdapter<?>> adapters = _pico.getComponentAdapters();
			for (ComponentAdapter adapter : adapters)
			{
				//we have explicitly registered an adapter for the same type.
				if (adapter.getComponentKey() instanceof Class &&
					adapter.getComponentKey() == tInterface)
				{
					// When tInterface already has a Class-keyed adapter, the registration wraps
					// that adapter instead of adding a second component under the same key.
					_pico.addAdapter(new AddInterfaceAdapter(tInterface, adapter));
					return;
				}

			}
			_pico.addComponent(tInterface, instance);
		}
	}

	public <T> T ResolveExisting(Class<T> type)
	{
		synchronized (_lock)
		{
			T instance = null;
			// Lookup is by exact key, so an instance registered under an interface is not found by
			// asking for its implementation class.
			WeakReference<Object> wr = _existingInstances.get(type);
			if (wr != null)
			{
				Object obj = wr.get();
				if (obj == null)
				{
					//our instance has been collected.
					_existingInstances.remove(type);
				}
				else
				{
					if (type.isInstance(obj))
					{
						instance = type.cast(obj);
					}
				}
			}
            return instance;
		}
	}

	public <T> T Resolve(Class<T> type)
	{
		// The cast selects the varargs overload with a null array, meaning no overrides.
		return Resolve(type, (DependencyOverride[]) null);
	}

	@SuppressWarnings("unchecked")
	public <T> T Resolve(Class<T> type, DependencyOverride... dependencyOverrides)
	{
		synchronized (_lock)
		{
			List<ComponentAdapter<?>> tempAdapters = null;
			// An override for a type with no adapter is added as a temporary adapter and tracked
			// for removal; an override for a type that is already registered goes into
			// _curDepOverrides for MyOverrider.
			if (dependencyOverrides != null)
			{
				tempAdapters = new ArrayList<ComponentAdapter<?>>();
				for (DependencyOverride o : dependencyOverrides)
				{
					if (_pico.getComponentAdapter(o.getDependencyType()) == null)
					{
						tempAdapters.add(o);
						_pico.addAdapter(o);
					}
					else
					{
						//should override existing types with ovveride for the 
						//duration of this resolve
						_curDepOverrides.put(o.getDependencyType(), o.getOverrideValue());
					}
				}
			}
			T retval;
			try
			{
			retval = _pico.getComponent(type);
			// An unregistered concrete class is registered under itself and then resolved; that
			// registration is not removed, so later calls resolve it directly.
			if (retval == null && isConcreteClass(type))
				//try to back up at resolving with a new instance of the concrete obj
			{
				_pico.addComponent(type, type);
				retval = _pico.getComponent(type);
			}
			}
			finally
			{
			// Running this in finally keeps overrides from leaking into later resolves even when
			// resolution throws.
			_curDepOverrides.clear();

			if (tempAdapters != null)
			{
				for (ComponentAdapter<?> adapter : tempAdapters)
				{
					_pico.removeComponent(adapter.getComponentKey());
				}
			}
			}
			return retval;
		}
	}

	/**
	 * Rules out interfaces, abstract classes, annotations, enums and primitives, none of which can
	 * be instantiated through a constructor call.
	 */
	private static boolean isConcreteClass(Class<?> type)
	{
		return !type.isInterface() &&
			!Modifier.isAbstract(type.getModifiers()) &&
			!type.isAnnotation() &&
			!type.isEnum() &&
			!type.isPrimitive();
	}

	/**
	 * If an instance exists, cb runs on it at once; otherwise cb is queued under type and runs
	 * when MyComponentMonitor sees a matching instance built. A null cb makes this a plain
	 * ResolveExisting.
	 */
	public <T> T ResolveExistingOrCallback(Class<T> type, IActionT<T> cb)
	{
		synchronized (_lock)
		{
			T item = ResolveExisting(type);
			//TODO: support multiple registration types.
			if (cb != null)
			{
				if (item != null)
				{
					cb.Invoke(item);
				}
				else
				{
					//check for already-registered callbacks
					WeakCollection<IActionT<?>> callbacks = null;
					if (_resolveCallbacks.containsKey(type))
					{
						callbacks = _resolveCallbacks.get(type);
					}

					if (callbacks == null)
					{
						callbacks = new WeakCollection<IActionT<?>>();
						_resolveCallbacks.put(type, callbacks);
					}

					callbacks.add(cb);
				}
			}
			return item;
		}
	}

	/**
	 * The result set drops an object stored under several keys. Dead keys are removed after the
	 * loop because removing them while iterating the key set would throw
	 * ConcurrentModificationException.
	 */
	public <T> Iterable<T> getInstancesOfType(Class<T> type)
	{
		synchronized (_lock)
		{
			HashSet<T> retval = new HashSet<T>();
			List<Object> deadRefs = new ArrayList<Object>();
			for (Object key : _existingInstances.keySet())
			{
				WeakReference<Object> wr = _existingInstances.get(key);
				if (wr == null || wr.get() == null)
				{
					deadRefs.add(key);
				}
				else if (type.isInstance(wr.get()))
				{
					retval.add(type.cast(wr.get()));
				}
			}

			// clean-up dead refs
			for (Object key : deadRefs)
			{
				_existingInstances.remove(key);
			}
			return retval;
		}
	}

	private class MyOverrider implements IComponentOverrider
	{
		@Override
		public <T> T override(Class<? super T> clazz)
		{
			// Returns null for any class that has no override in the current Resolve.
			return _curDepOverrides.containsKey(clazz) ? (T) _curDepOverrides.get(clazz) : null;
		}
	}

	private class MyComponentMonitor extends NullComponentMonitor
	{
		@Override
		public <T> void instantiated(PicoContainer container, ComponentAdapter<T> componentAdapter, Constructor<T> constructor, Object instantiated, Object[] injected, long duration)
		{
			//add this instance to the list of instances
			_existingInstances.put(componentAdapter.getComponentKey(), new WeakReference<Object>(instantiated));

			//Run through all callbacks to see if we need to call any of them.
			if (instantiated != null)
			{
				// Keys are copied to an array because matching entries are removed inside the
				// loop. Matching uses isInstance, so a callback queued for an interface fires,
				// once, when any implementation is built.
				for (Class<?> cbRegType : _resolveCallbacks.keySet().toArray(new Class [0]))
				{
					if (cbRegType.isInstance(instantiated))
					{
						WeakCollection<IActionT<?>> callbacks = _resolveCallbacks.get(cbRegType);
						if (callbacks != null)
						{
							for (IActionT<?> cb : callbacks)
							{
								((IActionT) cb).Invoke(instantiated);
							}
						}
						callbacks.clear();
						_resolveCallbacks.remove(cbRegType);
					}
				}
			}
		}
	}
}
