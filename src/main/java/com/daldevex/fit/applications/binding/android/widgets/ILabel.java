/*
 * Plain read and write text contract, merged with IObservableView in IObservableText.
 */
package com.daldevex.fit.applications.binding.android.widgets;

public interface ILabel
{
    String getText();
    void setText(String value);
}
