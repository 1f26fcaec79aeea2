/*
 * Storage provider that persists nothing: every delegate it returns answers reads with the
 * caller's default and ignores writes, and commit() does nothing. It keeps the same enum and basic
 * split as the Android provider, so settings trees can be built and used without a backing store.
 */
package com.daldevex.fit.dotnetcommons.treesettings;

import com.daldevex.fit.dotnet.TypeCode;

public class NullStorageProvider implements IStorageProvider
{

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> IStorageDelegate<T> getStorageDelegate(String propertyPath, Class<T> dataType)
    {
        TypeCode typeCode = TypeCode.getCode(dataType);
        if (typeCode == TypeCode.Enum)
            return new EnumStorageDelegate();
        else
            return new BasicStorageDelegate<T>();
    }

    @Override
    public void commit()
    {
        //does nothing
    }

    private class BasicStorageDelegate<T> implements IStorageDelegate<T>
    {
        @Override
        public T getValue(String name, T defaultValue)
        {
            // A leaf built on this provider therefore starts with both its current and original
            // value equal to its default.
            return defaultValue;
        }

        @Override
        public T getValue(T defaultValue)
        {
            return getValue(null, defaultValue);
        }

        /**
         * Writes are dropped, so any later read still yields the caller's default.
         */
        @Override
        public void setValue(String name, T value)
        {
            //does nothing
        }

        @Override
        public void setValue(T value)
        {
            setValue(null, value);
        }
    }

    /**
     * Needs no enum class data since it stores nothing; behaves like the basic delegate.
     */
    private class EnumStorageDelegate<T extends Enum<T>> implements IStorageDelegate<T>
    {
        @Override
        public T getValue(String name, T defaultValue)
        {
            return defaultValue;
        }

        @Override
        public T getValue(T defaultValue)
        {
            return getValue(null, defaultValue);
        }

        @Override
        public void setValue(String name, T value)
        {
            //does nothing
        }

        @Override
        public void setValue(T value)
        {
            setValue(null, value);
        }
    }
}
