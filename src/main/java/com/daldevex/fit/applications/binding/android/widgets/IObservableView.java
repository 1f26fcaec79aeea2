package com.daldevex.fit.applications.binding.android.widgets;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;

/**
 * Views that expose enabled and visible state and report changes through the property-change event
 * inherited from INotifyPropertyChanged.
 */
public interface IObservableView extends INotifyPropertyChanged
{
    void setIsEnabled(boolean newValue);
    boolean getIsEnabled();

    void setIsVisible(boolean newValue);
    boolean getIsVisible();
}
