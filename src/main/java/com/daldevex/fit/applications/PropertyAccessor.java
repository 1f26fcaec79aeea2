/*
 * Reads and writes the value at the end of a dot-separated property path by reflection, and raises
 * ValueChanged when that end value changes. The path is split into a linked chain of one-segment
 * accessors. Each link reads its segment from its source, keeps the result in _cachedValue and
 * hands it to the next link as that link's source. When a source implements
 * INotifyPropertyChanged, the link subscribes to it, so a change anywhere along the path re-reads
 * that link and cascades down the chain. Only the last link reports a change, and it fires the
 * head's handlers; GetValue and SetValue likewise delegate to the last link.
 */
package com.daldevex.fit.applications;

import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.daldevex.fit.dotnet.ActionDelegate;
import com.daldevex.fit.dotnet.IActionEvent;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.SmartEqualityComparer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PropertyAccessor implements IDisposable
{
    /**
     * Reflective handles found lazily on the first read or write and then kept; a public field is
     * used only when no matching getter or setter is found.
     */
    protected Method _getValueMethod;
    protected Method _setValueMethod;
    protected Field _valueField;
    /**
     * Set only from the getter's return type; once known, the setter lookup asks for a set method
     * taking exactly this type.
     */
    protected Class<?> _propertyType;
    protected String _propertyName;
    /**
     * On the head this is the whole path as given; on each appended link it equals that link's own
     * segment.
     */
    protected String _propertyPath;
    protected Object _source;
    /**
     * Last value read from _source; it becomes the next link's source and is the old value
     * compared against in UpdateCachedValue.
     */
    protected Object _cachedValue;
    /**
     * Cleared for good when no member for the segment is found, which turns later reads or writes
     * on this link into no-ops.
     */
    protected boolean _canSetValue = true;
    protected boolean _canGetValue = true;
    /**
     * _prevLink lets the last link find the head to notify; _nextLink receives this link's cached
     * value as its source.
     */
    protected PropertyAccessor _prevLink;
    protected PropertyAccessor _nextLink;
    /**
     * Only the head's delegate is reached through ValueChanged(); appended links invoke the head's
     * delegate instead of their own.
     */
    protected ActionDelegate _valueChanged = new ActionDelegate();

    public IActionEvent ValueChanged() { return _valueChanged; }

    /**
     * Custom test for whether a newly read value matches the cached one; it also gets the source
     * and segment name so it can decide per property.
     */
    public interface IEqualityComparer
    {
        boolean equals(Object oldValue, Object newValue, Object source, String propertyName);
    }
    protected IEqualityComparer _equalityComparer;

    /**
     * Creates a single segment link. The flags and comparer start at their defaults (both true, no
     * comparer); the appending link then copies its write flag and comparer onto it.
     */
    private PropertyAccessor(Object source, String propertyPath, PropertyAccessor prevLink)
    {
        _propertyName = propertyPath;
        _propertyPath = _propertyName;
        _prevLink = prevLink;
        setSource(source);

    }

    /**
     * For "Order.Customer" the loop leaves this head with segment "Order" and appends one link for
     * "Customer". That link starts with no source because _cachedValue is still null, and the
     * final setSource does the first read, which feeds the next link when it is not null.
     * canSetValue and the comparer are copied to appended links, but canGetValue applies to the
     * head only.
     */
    public PropertyAccessor(Object source, String propertyPath, boolean canGetValue, boolean canSetValue, IEqualityComparer equalityComparer)
    {
        _canGetValue = canGetValue;
        _canSetValue = canSetValue;
        _propertyPath = propertyPath;
        _equalityComparer = equalityComparer;
        // Segments are split on literal dots, so a path without a dot yields a single link.
        String[] parts = propertyPath.split("\\.");
        for (int i = 0; i < parts.length; i++)
        {
            AppendToPropertyPath(parts[i]);
        }
        setSource(source);
    }

    public PropertyAccessor(Object source, String propertyPath)
    {
        this(source, propertyPath, true, true, null);
    }

    public PropertyAccessor(Object source, String propertyPath, boolean canGetValue, boolean canSetValue)
    {
        this(source, propertyPath, canGetValue, canSetValue, null);
    }

    public Object getSource() { return _source; }

    /**
     * Moves the PropertyChanged subscription from the old source to the new one and re-reads the
     * value; passing the same reference again does nothing.
     */
    private void setSource(Object value)
    {
        if (_source != value)
        {
            INotifyPropertyChanged source = null;
            if(_source != null && _source instanceof INotifyPropertyChanged)
            {   source = (INotifyPropertyChanged) _source; }
            if (source != null)
            {
                source.PropertyChanged().RemoveHandler(_sourcePropChangeHandler);
            }

            _source = value;

            source = null;
            if(_source != null && _source instanceof INotifyPropertyChanged)
            {   source = (INotifyPropertyChanged) _source; }
            if (source != null)
            {
                source.PropertyChanged().AddHandler(_sourcePropChangeHandler);
            }

            // Re-reading here is what pushes a new intermediate object down to the next link, or
            // reports a different end value.
            UpdateCachedValue();
        }
    }

    public String getPropertyPath() { return _propertyPath; }

    /**
     * Reads live from the last link's source rather than returning a cached value.
     */
    public Object GetValue() {
        return _nextLink != null ? _nextLink.GetValue() : GetValueFromSource();
    }

    public void SetValue(Object value)
    {
        if (_nextLink != null)
        {
            _nextLink.SetValue(value);
        }
        else
        {
            SetValueOnSource(value);
        }
    }

    public boolean canGetValue() { return _canGetValue; }
    public boolean canSetValue() { return _canSetValue; }

    private Object GetValueFromSource()
    {
        Object val = null;
        // A null source, or a segment already found unreadable, yields null.
        if (_source != null && _canGetValue)
        {
            // Lookup runs once per link; the found getter or field is reused even after the source
            // is replaced.
            if (_getValueMethod == null && _valueField == null)
            {
                try
                {
                    // The getter name is "get" plus the segment as written, so segment "Name"
                    // looks for a public no-argument getName().
                    _getValueMethod = _source.getClass().getMethod("get" + _propertyName);
                    _propertyType = _getValueMethod.getReturnType();
                } catch (NoSuchMethodException e) {
                    try {
                        // Fallback is a public field with exactly the segment name.
                        _valueField = _source.getClass().getField(_propertyName);
                    } catch (NoSuchFieldException ex) {
                        _canGetValue = false;
                        Log.w("PropertyAccessor", "Cannot find readable property \"" + _propertyName + "\" on class " + _source.getClass().getName());
                    }
                }
            }
            try
            {
                if (_getValueMethod != null)
                    val = _getValueMethod.invoke(_source);
                else if (_valueField != null)
                    val = _valueField.get(_source);
            }
            catch(Exception ex)
            {
                // Invocation failures are printed and swallowed, so the read returns null.
                ex.printStackTrace();
            }
        }
        return val;
    }

    private void SetValueOnSource(final Object value)
    {
        if (_source != null && _canSetValue)
        {
            if (_setValueMethod == null && _valueField == null)
            {
                // Without a known type (no getter found, or no read yet), the first public method
                // named "set" plus the segment is taken, whatever its parameters.
                if (_propertyType == null)
                {
                    Method[] methods = _source.getClass().getMethods();
                    for (Method method : methods)
                    {
                        if (method.getName().equals("set" + _propertyName))
                        {
                            _setValueMethod = method;
                            break;
                        }
                    }

                    if (_setValueMethod == null)
                    {
                        try
                        {
                            _valueField = _source.getClass().getField(_propertyName);
                        }
                        catch (NoSuchFieldException ex)
                        {
                            _canSetValue = false;
                            Log.w("PropertyAccessor", "Cannot find writeable property \"" + _propertyName + "\" on class " + _source.getClass().getName());
                        }
                    }
                }
                else
                {
                    try
                    {
                        // With the getter's return type known, the setter must take exactly that
                        // type; otherwise the public field is tried.
                        _setValueMethod = _source.getClass().getMethod("set" + _propertyName, _propertyType);
                    }
                    catch (NoSuchMethodException ex)
                    {
                        try
                        {
                            _valueField = _source.getClass().getField(_propertyName);
                        }
                        catch (NoSuchFieldException ex2)
                        {
                            _canSetValue = false;
                            Log.w("PropertyAccessor", "Cannot find writeable property \"" + _propertyName + "\" on class " + _source.getClass().getName());
                        }
                    }
                }
            }
            // Writes only once a setter or field was found; setter and field failures are printed
            // and swallowed.
            if(_setValueMethod != null || _valueField != null)
            {
                // Views must be updated on the UI thread
                if (_source instanceof View && Looper.getMainLooper() != Looper.myLooper())
                {
                    ((View)_source).post(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                // _source is read when the posted task runs, not when it was
                                // posted, so it writes to the source held at that time or skips if
                                // it was cleared.
                                if(_source != null) {
                                    if (_setValueMethod != null)
                                        _setValueMethod.invoke(_source, value);
                                    else if (_valueField != null)
                                        _valueField.set(_source, value);
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                else
                {
                    // On the main thread, or for a source that is not a View, the write happens
                    // immediately.
                    try {
                        if (_setValueMethod != null)
                            _setValueMethod.invoke(_source, value);
                        else if (_valueField != null)
                            _valueField.set(_source, value);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Kept in a field so the same instance can be removed from the old source in setSource.
     */
    private IPropertyChangedEventHandler _sourcePropChangeHandler = new IPropertyChangedEventHandler() {
        @Override
        public void Invoke(Object sender, PropertyChangedEventArgs e) {
            source_PropertyChanged(sender, e);
        }
    };

    private void source_PropertyChanged(Object sender, PropertyChangedEventArgs e)
    {
        // Only events naming this link's segment trigger a re-read; names are compared exactly, as
        // in the getter name.
        if(e.getPropertyName().equals(_propertyName))
            UpdateCachedValue();
    }

    /**
     * Compares a fresh read with _cachedValue using the custom comparer when one is given, else
     * SmartEqualityComparer. On a change, a middle link passes the new value down as the next
     * link's source, which repeats this step there; the last link walks _prevLink back to the head
     * and fires its ValueChanged. If an intermediate object is swapped but the end value compares
     * equal, no notification is raised.
     */
    private void UpdateCachedValue()
    {
        boolean changed = false;

        Object newCachedVal = GetValueFromSource();
        if(_equalityComparer != null)
        {
            changed = !_equalityComparer.equals(_cachedValue, newCachedVal, _source, _propertyName);
        }
        else
        {
            changed = !SmartEqualityComparer.areEqual(_cachedValue, newCachedVal);
        }

        if (changed) {
            _cachedValue = newCachedVal;
            if (_nextLink != null) {
                _nextLink.setSource(_cachedValue);
            } else {
                // Notify through the head of the chain
                PropertyAccessor link = this;
                while (link._prevLink != null) {
                    link = link._prevLink;
                }

                link._valueChanged.Invoke();
            }
        }
    }

    /**
     * Appends a segment at the end of the chain by recursing along _nextLink; the first call only
     * names this link. New links take this link's write flag and comparer.
     */
    private void AppendToPropertyPath(String propertyName)
    {
        if (_propertyName == null)
        {
            _propertyName = propertyName;
        }
        else if (_nextLink == null)
        {
            _nextLink = new PropertyAccessor(_cachedValue, propertyName, this);
            _nextLink._canSetValue = _canSetValue;
            _nextLink._equalityComparer = _equalityComparer;
        }
        else
        {
            _nextLink.AppendToPropertyPath(propertyName);
        }
    }

    @Override
    public void Dispose()
    {
        // Handlers are cleared first so that the null reached through setSource(null) below is not
        // reported to listeners.
        _valueChanged.clearHandlers();
        // Unsubscribes from the source; the re-read then yields null, which is passed down to the
        // next link when the cached value was not null.
        setSource(null);
        if (_nextLink != null)
        {
            // Each later link is disposed as well, detaching it from its own source.
            _nextLink.Dispose();
        }

        _nextLink = null;
        _prevLink = null;
    }
}
