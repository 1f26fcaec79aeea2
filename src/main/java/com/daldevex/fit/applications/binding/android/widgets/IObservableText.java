/*
 * Observable view that also carries readable and writable label text.
 */
package com.daldevex.fit.applications.binding.android.widgets;

public interface IObservableText extends IObservableView, ILabel
{
}
