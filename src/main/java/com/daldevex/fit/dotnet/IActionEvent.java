/*
 * Event type whose handlers are parameterless IAction delegates.
 */
package com.daldevex.fit.dotnet;

public interface IActionEvent extends IEvent<IAction> {

}
