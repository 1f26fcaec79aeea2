/*
 * Observable button contract that adds nothing beyond IObservableView.
 */
package com.daldevex.fit.applications.binding.android.widgets;

public interface IObservableButton extends IObservableView
{
}
