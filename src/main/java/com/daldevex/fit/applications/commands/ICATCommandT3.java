package com.daldevex.fit.applications.commands;

/**
 * Same contract as ICATCommandT2, with a third parameter passed to Execute and ExecuteNow.
 */
public interface ICATCommandT3<T1,T2,T3> extends ICATCommandBase
{
	/// <summary>
    /// Executes the command asynchronously.
    /// </summary>
    /// <remarks>If the command's CanExecute property evaluates to false when 
    /// it comes time to execute, the operation will not be performed.</remarks>
	void Execute(T1 param1, T2 param2, T3 param3);
	
	/// <summary>
    /// Executes the command immediately.
    /// </summary>
    /// <remarks>If the command's CanExecute property evaluates to false, the operation 
    /// will not be performed.</remarks>
	void ExecuteNow(T1 param1, T2 param2, T3 param3);
	
}
