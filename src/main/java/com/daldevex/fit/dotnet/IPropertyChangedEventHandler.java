/*
 * Delegate called with the sender and event data naming the changed property.
 */
package com.daldevex.fit.dotnet;

public interface IPropertyChangedEventHandler extends IDelegate {

	public void Invoke(Object sender, PropertyChangedEventArgs e);
}
