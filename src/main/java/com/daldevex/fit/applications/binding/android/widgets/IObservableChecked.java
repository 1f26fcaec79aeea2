package com.daldevex.fit.applications.binding.android.widgets;

/**
 * Observable button that also exposes a checked state, as ObservableCheckBox provides.
 */
public interface IObservableChecked extends IObservableButton
{
    boolean getIsChecked();
    void setIsChecked(boolean value);
}
