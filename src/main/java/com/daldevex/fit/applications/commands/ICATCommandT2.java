package com.daldevex.fit.applications.commands;

/**
 * In CATActionCommandT2, CanExecute and both parameters are captured when Execute or ExecuteNow is
 * called.
 */
public interface ICATCommandT2<T1,T2> extends ICATCommandBase
{
	/// <summary>
    /// Executes the command asynchronously.
    /// </summary>
    /// <remarks>If the command's CanExecute property evaluates to false when 
    /// it comes time to execute, the operation will not be performed.</remarks>
	void Execute(T1 param1, T2 param2);
	
	/// <summary>
    /// Executes the command immediately.
    /// </summary>
    /// <remarks>If the command's CanExecute property evaluates to false, the operation 
    /// will not be performed.</remarks>
	void ExecuteNow(T1 param1, T2 param2);
	
}
