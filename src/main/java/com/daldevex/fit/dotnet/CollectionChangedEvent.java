/*
 * Collection-change event: Invoke passes action, old item, new item and index to each handler
 * through the reflective base call, and routes failures to the global exception handler.
 */
package com.daldevex.fit.dotnet;

public class CollectionChangedEvent<T> extends Delegate<ICollectionChangedEventHandler<T>> implements ICollectionChangedEventHandler<T>, ICollectionChangedEvent<T>
{
    public void Invoke(CollectionChangedAction action, T oldItem, T newItem, int index)
    {
        try
        {
            baseInvoke(action, oldItem, newItem, index);
        }
        catch (Exception e)
        {
            if (_exceptionHandler != null)
                _exceptionHandler.Invoke(new ExceptionEventArgs(e, this));
            else
                e.printStackTrace();
        }
    }

    /**
     * Get all assigned handlers. Return type is a ICollectionChangedEventHandler[] array.
     * @return The assigned handlers
     */
    @SuppressWarnings("unchecked")
    public ICollectionChangedEventHandler<T>[] getHandlers()
    {
        // Returns a typed array instead of Object[]; baseInvoke calls this override, so its
        // snapshot is typed too.
        return (ICollectionChangedEventHandler<T>[])_handlers.toArray(new ICollectionChangedEventHandler[_handlers.size()]);
    }

    protected Class<?> getDelegateType()
    {
        // Builds a throwaway instance only to return its runtime class.
        return new CollectionChangedEvent<T>().getClass();
    }
}
