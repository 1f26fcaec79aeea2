/*
 * Persists tree setting values in Android SharedPreferences, one key per dotted setting path.
 * getStorageDelegate picks a delegate by the TypeCode of the value class. Enums go to a delegate
 * that stores constant names as strings, and other supported types go to one that maps each type
 * onto an int, long, boolean or string preference. All delegates share this instance's single
 * Editor and _shouldCommit flag, so writes are only staged until commit() applies them. Reads go
 * straight to _prefs and see only applied values.
 */
package com.daldevex.fit.dotnetcommons.treesettings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.daldevex.fit.dotnet.TypeCode;
import com.daldevex.fit.java.lang.StringUtils;

public class AndroidPreferencesStorage implements IStorageProvider
{
    /**
     * Source of every read; writes staged in the editor are not visible here until commit()
     * applies them.
     */
    private SharedPreferences _prefs;
    /**
     * One editor for the life of the instance, shared by every delegate this provider returns, so
     * all staged writes go out together.
     */
    private SharedPreferences.Editor _editor;
    /**
     * Set by any delegate's setValue; lets commit() skip apply() when nothing was staged.
     */
    private boolean _shouldCommit;

    /**
     * The editor from edit() is kept and applied later in commit() rather than here, which this
     * lint check would otherwise flag.
     */
    @SuppressLint("CommitPrefEdits")
    public AndroidPreferencesStorage(SharedPreferences prefs)
    {
        _prefs = prefs;
        _editor = prefs.edit();
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background; a
     * second call with no write in between does nothing.
     */
    public void commit()
    {
        if (_shouldCommit)
        {
            _editor.apply();
            _shouldCommit = false;
        }
    }

    /**
     * Raw types are needed because the enum delegate requires T extends Enum<T>, which Class<T>
     * alone cannot prove; the result is returned as IStorageDelegate<T> unchecked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> IStorageDelegate<T> getStorageDelegate(String propertyPath, Class<T> dataType)
    {
        TypeCode typeCode = TypeCode.getCode(dataType);
        if (typeCode == TypeCode.Enum)
            return new EnumStorageDelegate(propertyPath, dataType);
        else
            return new BasicStorageDelegate<>(propertyPath, typeCode);
    }

    /**
     * Any TypeCode outside the listed cases throws UnsupportedOperationException on the first get
     * or set, not when the delegate is created.
     */
    private class BasicStorageDelegate<T> implements IStorageDelegate<T>
    {
        protected String _path;
        protected TypeCode _typeCode;

        public BasicStorageDelegate(String path, TypeCode typeCode)
        {
            _path = path;
            _typeCode = typeCode;
        }

        @SuppressWarnings("unchecked")
        public T getValue(String name, T defaultValue)
        {
            // A blank name reads the delegate's own path; otherwise the name is a sub-key, e.g.
            // path UserSettings.General with name Theme reads key UserSettings.General.Theme.
            String tmpPath;
            if (!StringUtils.isBlank(name))
                tmpPath = _path + "." + name;
            else
                tmpPath = _path;

            T val;
            switch (_typeCode)
            {
                case Boolean:
                    // defaultValue is unboxed for every type but String, so a null default throws
                    // NullPointerException.
                    val = (T) (Object) _prefs.getBoolean(tmpPath, (Boolean) defaultValue);
                    break;

                case Byte:
                    // Byte, Character and Short share int preferences: the default is widened on
                    // the way in and the stored int narrowed by the cast on the way out, e.g. a
                    // stored 300 read as Byte gives 44.
                    val = (T) (Object) (byte) _prefs.getInt(tmpPath, (Byte) defaultValue);
                    break;

                case Character:
                    val = (T) (Object) (char) _prefs.getInt(tmpPath, (Character) defaultValue);
                    break;

                case Short:
                    val = (T) (Object) (short) _prefs.getInt(tmpPath, (Short) defaultValue);
                    break;

                case Integer:
                    val = (T) (Object) _prefs.getInt(tmpPath, (Integer) defaultValue);
                    break;

                case Long:
                    val = (T) (Object) _prefs.getLong(tmpPath, (Long) defaultValue);
                    break;

                case Double:
                    // Double is kept as its IEEE bit pattern in a long preference, so the default
                    // is converted to bits and the result converted back, keeping full precision.
                    val = (T) (Object) Double.longBitsToDouble(_prefs.getLong(tmpPath, Double.doubleToLongBits((Double) defaultValue)));
                    break;

                case String:
                    val = (T) (Object) _prefs.getString(tmpPath, (String) defaultValue);
                    break;

                default:
                    throw new UnsupportedOperationException();
            }

            return val;
        }

        public T getValue(T defaultValue)
        {
            return getValue(null, defaultValue);
        }

        /**
         * Only stages the value in the shared editor and marks the provider dirty; it reaches
         * SharedPreferences after commit(). A null value throws on unboxing for every type but
         * String.
         */
        @SuppressWarnings("unchecked")
        public void setValue(String name, T value)
        {
            String tmpPath;
            if (!StringUtils.isBlank(name))
                tmpPath = _path + "." + name;
            else
                tmpPath = _path;

            switch (_typeCode)
            {
                case Boolean:
                    _editor.putBoolean(tmpPath, (Boolean) value);
                    _shouldCommit = true;
                    break;

                case Byte:
                    _editor.putInt(tmpPath, (Byte) value);
                    _shouldCommit = true;
                    break;

                case Character:
                    _editor.putInt(tmpPath, (Character) value);
                    _shouldCommit = true;
                    break;

                case Short:
                    _editor.putInt(tmpPath, (Short) value);
                    _shouldCommit = true;
                    break;

                case Integer:
                    _editor.putInt(tmpPath, (Integer) value);
                    _shouldCommit = true;
                    break;

                case Long:
                    _editor.putLong(tmpPath, (Long) value);
                    _shouldCommit = true;
                    break;

                case Double:
                    // Must mirror the longBitsToDouble read in getValue, or existing keys would
                    // read back as unrelated numbers.
                    _editor.putLong(tmpPath, Double.doubleToLongBits((Double) value));
                    _shouldCommit = true;
                    break;

                case String:
                    _editor.putString(tmpPath, (String) value);
                    _shouldCommit = true;
                    break;

                default:
                    throw new UnsupportedOperationException();
            }
        }

        public void setValue(T value)
        {
            setValue(null, value);
        }
    }

    /**
     * Stores an enum as its constant name in a string preference, so saved values survive
     * reordering of constants but not renaming.
     */
    private class EnumStorageDelegate<T extends Enum<T>> implements IStorageDelegate<T>
    {
        private String _path;
        private Class<T> _enumType;
        private T[] _enumValues;

        public EnumStorageDelegate(String path, Class<T> enumType)
        {
            _path = path;
            _enumType = enumType;
            // getEnumConstants returns null for a non-enum class, which getValue checks before
            // searching.
            _enumValues = _enumType.getEnumConstants();
        }

        public T getValue(String name, T defaultValue)
        {
            String tmpPath = null;
            if (!StringUtils.isBlank(name))
                tmpPath = _path + "." + name;
            else
                tmpPath = _path;

            String savedValue = _prefs.getString(tmpPath, "");
            T val = null;

            // Linear search for a constant whose name equals the stored string exactly; a missing
            // key or unknown name leaves val null.
            if (_enumValues != null)
            {
                for (int i = 0; i < _enumValues.length; ++i)
                {
                    if (_enumValues[i].name().equals(savedValue))
                    {
                        val = _enumValues[i];
                        break;
                    }
                }
            }

            // Unknown or missing names yield defaultValue, which may itself be null.
            if (val == null)
                val = defaultValue;

            return val;
        }

        public T getValue(T defaultValue)
        {
            return getValue(null, defaultValue);
        }

        public void setValue(String name, T value)
        {
            String tmpPath = null;
            if (!StringUtils.isBlank(name))
                tmpPath = _path + "." + name;
            else
                tmpPath = _path;

            // value must not be null, since name() is called on it.
            _editor.putString(tmpPath, value.name());
            _shouldCommit = true;
        }

        public void setValue(T value)
        {
            setValue(null, value);
        }
    }
}
