/*
 * Holds one value and announces each real change twice: first through the owner's change handler,
 * called with the property name, then through its own PropertyChanged for "Value". Whether a value
 * is a change is decided by the supplied equality comparer. SetValueWithoutNotify stores a value
 * silently and marks a notification as pending, which a later NotifyChange raises. A
 * PropertyEvaluator can be attached so that it computes this property's Value.
 */
package com.daldevex.fit.applications;

import com.daldevex.fit.dotnet.EqualityComparer;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEqualityComparer;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.NullLogger;

public class ObservableProperty<T> implements INotifyPropertyChanged {
    protected PropertyEvaluator<T> _propertyEvaluator;

    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();

    public IPropertyChangedEvent PropertyChanged() {
        return _propertyChangedEvent;
    }

    /**
     * Set by SetValueWithoutNotify and cleared on every NotifyChange call.
     */
    private boolean _changeNotificationPending = false;
    /// <summary>
    ///   Value name prefix
    /// </summary>
    protected String _ownerTypeName;
    protected String _name;
    protected IActionT<String> _changeHandler;
    protected IEqualityComparer<T> _comparer;
    protected ILogger Logger;

    protected T _value;


    public ObservableProperty(Object owner, String name, IActionT<String> changeHandler, IEqualityComparer<T> valueComparer, ILogger logger) {
        // Both are required; the exception message is the parameter name.
        if (name == null)
            throw new NullPointerException("name");
        if (changeHandler == null)
            throw new NullPointerException("changeHandler");

        if (owner != null) {

            // Simple class name with one trailing underscore stripped; with a null owner it stays
            // null, and trace messages show "null".
            _ownerTypeName = owner.getClass().getSimpleName().replaceAll("_$", "");
        }
        _name = name;
        _changeHandler = changeHandler;
        _comparer = valueComparer;
        // A NullLogger lets the Trace calls below run without null checks.
        if (logger == null) {
            Logger = new NullLogger();
        } else {
            Logger = logger;
        }
    }

    public ObservableProperty(Object owner, String name, Class<T> genericType, IActionT<String> changeHandler, ILogger logger) {
        this(owner, name, changeHandler, EqualityComparer.getDefault(genericType), logger);
        this._value = Utils.defaultValue(genericType);
    }

    public ObservableProperty(Object owner, String name, Class<T> genericType, IActionT<String> changeHandler, ILogger logger, T initialValue) {
        this(owner, name, changeHandler, EqualityComparer.getDefault(genericType), logger);
        this._value = initialValue;
    }

    public ObservableProperty(Object owner, String name, Class<T> genericType, IActionT<String> changeHandler, ILogger logger,
                              T initialValue, IEqualityComparer<T> valueComparer) {
        this(owner, name, changeHandler, valueComparer, logger);
        this._value = initialValue;
    }

    /**
     * Passes a null initial value, then overwrites it with Utils.defaultValue for genericType.
     */
    public ObservableProperty(Object owner, String name, Class<T> genericType, IActionT<String> changeHandler) {
        this(owner, name, genericType, changeHandler, null, null);
        this._value = Utils.defaultValue(genericType);
    }


    public T getValue() {
        return _value;
    }

    public void setValue(T value) {
        // Equal values do nothing: no trace, no handler, no event. The new value is stored before
        // either notification, so handlers that read getValue see it, and the event still carries
        // the old value.
        if (!this._comparer.Equals(this._value, value)) {
            Logger.Trace("{0}.{1} Changed value from \"{2}\" to \"{3}\"",
                    this._ownerTypeName, this._name,
                    (this._value != null) ? this._value.toString() : "null",
                    (value != null) ? value.toString() : "null");
            T oldValue = this._value;
            this._value = value;
            this._changeHandler.Invoke(this._name);
            this._propertyChangedEvent.Invoke(this, new PropertyChangedEventArgsT<T>("Value", oldValue, this._value));
        }
    }

    /**
     * Stores the value and marks it pending without raising anything. Setting A to B and then back
     * to A leaves the flag set, so NotifyChange still fires.
     */
    public void SetValueWithoutNotify(T value) {
        if (!this._comparer.Equals(this._value, value)) {
            Logger.Trace("{0}.{1} Changed value from \"{2}\" to \"{3}\"",
                    this._ownerTypeName, this._name,
                    (this._value != null) ? this._value.toString() : "null",
                    (value != null) ? value.toString() : "null");
            this._value = value;
            _changeNotificationPending = true;
        }
    }

    /**
     * Unlike setValue, this event carries no old or new value.
     */
    public void NotifyChange() {
        if (_changeNotificationPending) {

            this._changeHandler.Invoke(this._name);
            this._propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs("Value"));
        }
        _changeNotificationPending = false;
    }

    /**
     * Points the evaluator at this property's Value; it must not be null.
     */
    public void SetPropertyEvaluator(PropertyEvaluator<T> propertyEvaluator) {
        this._propertyEvaluator = propertyEvaluator;
        this._propertyEvaluator.setTarget(this);
        this._propertyEvaluator.setPropertyName("Value");
    }
}
