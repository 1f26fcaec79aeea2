/*
 * Event type whose handlers receive the name of a changed property.
 */
package com.daldevex.fit.dotnet;

public interface IPropertyChangedEvent extends IEvent<IPropertyChangedEventHandler> {

}
