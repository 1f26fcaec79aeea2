package com.daldevex.fit.applications.commands;

/**
 * In CATActionCommandT, CanExecute and the parameter are captured when Execute or ExecuteNow is
 * called.
 */
public interface ICATCommandT<T> extends ICATCommandBase
{
	/// <summary>
    /// Executes the command asynchronously.
    /// </summary>
    /// <remarks>If the command's CanExecute property evaluates to false when 
    /// it comes time to execute, the operation will not be performed.</remarks>
	void Execute(T param1);
	
	/// <summary>
    /// Executes the command immediately.
    /// </summary>
    /// <remarks>If the command's CanExecute property evaluates to false, the operation 
    /// will not be performed.</remarks>
	void ExecuteNow(T param1);
	
}
