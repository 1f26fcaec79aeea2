package com.daldevex.fit.dotnet;

/**
 * Implementers raise this event with the name of the property that changed.
 */
public interface INotifyPropertyChanged {

    /**
     * Raised when a property is modified to notify listeners.
     *
     * @return the property changed event
     */
    public IPropertyChangedEvent PropertyChanged();
}
