/*
 * Observable view whose text is read and written as a String.
 */
package com.daldevex.fit.applications.binding.android.widgets;

public interface IObservableEditText extends IObservableView
{
    void setTextString(String value);
    String getTextString();
}
