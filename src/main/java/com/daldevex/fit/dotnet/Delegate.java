/*
 * Base for multicast events: keeps a handler list without duplicates, guarded by _syncLock, and
 * subclasses fan calls out with baseInvoke. The Invoke method used for reflective calls is found
 * from the interfaces of the first handler added and then used for all handlers. Errors go to one
 * exception handler that is static and so shared by every Delegate subclass.
 */
package com.daldevex.fit.dotnet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class Delegate<T extends IDelegate> implements IEvent<T>
{
    protected ArrayList<T> _handlers = new ArrayList<T>();
    protected Object _syncLock = new Object();
    protected Method _invokeMethod;
    /**
     * Static, so setGlobalExceptionHandler changes reporting for every event in the process.
     */
    protected static IActionT<ExceptionEventArgs> _exceptionHandler;

    public static void setGlobalExceptionHandler(IActionT<ExceptionEventArgs> exceptionHandler)
    {
        _exceptionHandler = exceptionHandler;
    }

    public T AddHandler(T h)
    {
        if (h == null) throw new IllegalArgumentException("Handler cannot be null");
        if (_invokeMethod == null)
        {
            // Resolved once from the first handler's class; later handlers are called through this
            // same Method.
            _invokeMethod = findInvokeMethod(h);
            if (_invokeMethod == null)
                throw new RuntimeException("Cannot find the appropriate Invoke method on the IDelegate interface " + h.toString());
        }
        synchronized (_syncLock)
        {
            // A handler equal to one already present is not added twice, but is still returned so
            // the caller can keep it for RemoveHandler.
            if (!_handlers.contains(h)) _handlers.add(h);
            return h;
        }
    }

    private static Method findInvokeMethod(IDelegate del)
    {
        Set<Class<?>> interfaces = new HashSet<Class<?>>();
        getAllInterfaces(del.getClass(), interfaces);
        return findInvokeMethod(interfaces);
    }

    /**
     * Walks directly implemented interfaces and their super-interfaces; interfaces of superclasses
     * are not visited.
     */
    private static void getAllInterfaces(Class<?> cls, Set<Class<?>> classes)
    {
        for (Class<?> cint : cls.getInterfaces())
        {
            classes.add(cint);
            getAllInterfaces(cint, classes);
        }
    }

    private static Method findInvokeMethod(Set<Class<?>> interfaces)
    {
        // The first method named Invoke or invoke in the set's iteration order is returned.
        for (Class<?> cinterface : interfaces)
        {
            for (Method method : cinterface.getMethods())
            {
                if (method.getName().equals("Invoke") || method.getName().equals("invoke"))
                {
                    return method;
                }
            }
        }
        return null;
    }

    public void RemoveHandler(T h)
    {
        synchronized (_syncLock)
        {
            _handlers.remove(h);
        }
    }

    /**
     * Removes by equals, so any object matching a registered handler removes it.
     */
    public void RemoveHandler(Object h)
    {
        synchronized (_syncLock)
        {
            _handlers.remove(h);
        }
    }

    public Object[] getHandlers()
    {
        // Returns a copy; callers here take it inside _syncLock and then iterate without the lock.
        return _handlers.toArray();
    }

    public int getHandlerCount()
    {
        return _handlers.size();
    }

    /**
     * Returns null here; CollectionChangedEvent overrides it.
     */
    protected Class<?> getDelegateType()
    {
        return null;
    }

    public void clearHandlers()
    {
        synchronized (_syncLock)
        {
            _handlers.clear();
        }
    }

    protected void baseInvoke(Object... args) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException
    {
        Object[] handlers;
        synchronized (_syncLock)
        {
            // Working on a snapshot lets handlers add or remove handlers during the loop without
            // disturbing it.
            handlers = getHandlers();
        }
        for (int i = 0; i < handlers.length; i++)
        {
            try
            {
                // A handler's own exception arrives wrapped in InvocationTargetException and is
                // printed, so later handlers still run; IllegalAccessException and
                // IllegalArgumentException end the loop and reach the subclass's Invoke.
                _invokeMethod.invoke(handlers[i], args);
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Invoke on an object that implements the IDelegate interface using reflection to
     * find the appropriate Invoke method.
     * 
     * @param del
     *            The delegate to invoke
     * @param args
     *            Any arguments required by the Invoke method
     * @return The object returned by the Invoke method
     */
    public static Object DynamicInvoke(IDelegate del, Object... args)
    {
        if (del == null)
            throw new NullPointerException("DynamicInvoke passed null reference to IDelegate interface");
        // Looked up on every call rather than cached, so any IDelegate can be passed.
        Method invokeMethod = findInvokeMethod(del);
        if (invokeMethod == null)
            throw new RuntimeException("Cannot find the appropriate Invoke method on the IDelegate interface " + del.toString());
        try
        {
            return invokeMethod.invoke(del, args);
        }
        catch (Exception e)
        {
            // Every failure, a handler's own exception included, leaves as an unchecked
            // DelegateException.
            throw new DelegateException(e);
        }
    }
}
