package com.daldevex.fit.applications.commands;

import com.daldevex.fit.applications.IStrategyChain;
import com.daldevex.fit.dotnet.IEventHandlerEvent;

/// <summary>
/// public Interface to define basic commands.
/// </summary>
public interface ICATCommandBase
{
	// public Properties
	
	/// <summary>
    /// Fired when the CanExecute property changes.
    /// </summary>
    IEventHandlerEvent CanExecuteChanged();
	
	/// <summary>
    /// Gets a value indicating whether this command can execute.
    /// </summary>
    boolean getCanExecute();

    /// <summary>
    /// Adds a strategy to the CanExecute strategy chain.
    /// </summary>
    /// <param name="strategy">The strategy.</param>
    void AddCanExecuteStrategy(IStrategyChain<Boolean> strategy);

    /// <summary>
    /// Removes a strategy from the CanExecute strategy chain.
    /// </summary>
    /// <param name="strategy">The strategy.</param>
    void RemoveCanExecuteStrategy(IStrategyChain<Boolean> strategy);

    /// <summary>
    /// Gets the name of the command.
    /// </summary>
    String getName();

    /// <summary>
    /// Gets the name of the command owner.
    /// </summary>
    String getOwnerName();
}
