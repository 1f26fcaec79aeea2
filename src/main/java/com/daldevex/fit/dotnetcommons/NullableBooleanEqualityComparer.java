/*
 * Compares two nullable Booleans, treating two nulls as equal and a null against a value as
 * unequal.
 */
package com.daldevex.fit.dotnetcommons;

import com.daldevex.fit.dotnet.IEqualityComparer;

public class NullableBooleanEqualityComparer implements IEqualityComparer<Boolean>
{

    @Override
    public boolean Equals(Boolean x, Boolean y)
    {
        if(x == null && y != null || x != null && y == null)
            return false;
        else if(x == null && y == null)
            return true;

        // Both are non-null here, so unboxing cannot throw.
        return x.booleanValue() == y.booleanValue();
    }
}
