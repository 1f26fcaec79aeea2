/*
 * Event type whose handlers receive change notifications for collections of T.
 */
package com.daldevex.fit.dotnet;

public interface ICollectionChangedEvent<T> extends IEvent<ICollectionChangedEventHandler<T>> {

}
