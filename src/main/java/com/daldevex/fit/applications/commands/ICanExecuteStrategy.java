package com.daldevex.fit.applications.commands;

import com.daldevex.fit.applications.IStrategyChain;
import com.daldevex.fit.dotnet.IEventHandlerEvent;

/// <summary>
/// public Interface to define a CanExecute strategy.
/// </summary>
public interface ICanExecuteStrategy extends IStrategyChain<Boolean>
{
    /**
     * Raised when the chain's effective value changes; CATCommandBase subscribes to it in its
     * constructor.
     */
    IEventHandlerEvent CanExecuteChanged();
}
