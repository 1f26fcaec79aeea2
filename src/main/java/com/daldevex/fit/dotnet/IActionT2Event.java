/*
 * Event type whose handlers are two-argument IActionT2 delegates of types T1 and T2.
 */
package com.daldevex.fit.dotnet;

public interface IActionT2Event<T1, T2> extends IEvent<IActionT2<T1, T2>> {

}
