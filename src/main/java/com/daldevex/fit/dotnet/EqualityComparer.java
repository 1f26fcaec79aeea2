package com.daldevex.fit.dotnet;

public class EqualityComparer
{
    /**
     * Created lazily on first use; cls only fixes the generic type.
     */
    private static SmartEqualityComparer _smartEqualityComparer;
    
    @SuppressWarnings("unchecked")
    public static <T> IEqualityComparer<T> getDefault(Class<T> cls)
    {
        // The same shared comparer is returned for every type
        if (_smartEqualityComparer == null)
            _smartEqualityComparer = new SmartEqualityComparer();
        return (IEqualityComparer<T>)_smartEqualityComparer;
    }
}
