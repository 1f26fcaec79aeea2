/*
 * Property-change event data that also carries the old and new values. The shorter constructors
 * leave the old value, or both values, null, so a null value may mean either that it was not
 * supplied or that the property actually held null.
 */
package com.daldevex.fit.dotnet;

/**
 * Contains event data for the INotifyPropertyChanged.PropertyChanged event.
 */
public class PropertyChangedEventArgsT<T> extends PropertyChangedEventArgs {

    protected T _oldValue;
    protected T _newValue;

	public PropertyChangedEventArgsT(String propertyName, T oldValue, T newValue) {
		super(propertyName);
        _oldValue = oldValue;
        _newValue = newValue;
	}

    public PropertyChangedEventArgsT(String propertyName, T newValue) {
        this(propertyName, null, newValue);
    }

    public PropertyChangedEventArgsT(String propertyName) {
        this(propertyName, null, null);
    }

    public T getOldValue() {
        return _oldValue;
    }

    public T getNewValue() {
        return _newValue;
    }
}
