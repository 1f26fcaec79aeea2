package com.daldevex.fit.applications.commands;

/**
 * In CATActionCommand, CanExecute is read when Execute or ExecuteNow is called, not when the
 * queued command runs.
 */
public interface ICATCommand extends ICATCommandBase
{
	/// <summary>
    /// Executes the command asynchronously.
    /// </summary>
    /// <remarks>If the command's CanExecute property evaluates to false when 
    /// it comes time to execute, the operation will not be performed.</remarks>
	void Execute();
	
	/// <summary>
    /// Executes the command immediately.
    /// </summary>
    /// <remarks>If the command's CanExecute property evaluates to false, the operation 
    /// will not be performed.</remarks>
	void ExecuteNow();
	
}
