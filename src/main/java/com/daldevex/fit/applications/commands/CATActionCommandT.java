package com.daldevex.fit.applications.commands;

import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.logging.ILogger;

/**
 * Command that runs a one-argument IActionT with a parameter supplied on each call.
 */
public class CATActionCommandT<T> extends CATCommandBase implements ICATCommandT<T>
{
	private IActionT<T> _action;
	
	/**
	 * Initializes a new instance of the CATActionCommandT class.
	 * 
	 * @param owner
	 * @param name
	 * @param action
	 * @param strategy
	 * @param logger
	 */
	public CATActionCommandT(Object owner, 
			String name, 
			IActionT<T> action, 
			ICanExecuteStrategy strategy,
			ILogger logger)
	{
		super(owner, name, strategy, logger);
		_action = action;	
	}
	
	/**
	 * Initializes a new instance of the CATActionCommandT class.
	 *  
	 * @param owner
	 * @param name
	 * @param action
	 * @param logger
	 */
	public CATActionCommandT(Object owner, 
			String name, 
			IActionT<T> action,
			ILogger logger)	
	{
		this(owner, name, action, null, logger);
	}
	
	/**
	 * Initializes a new instance of the CATActionCommandT class.
	 *  
	 * @param owner
	 * @param name
	 * @param action
	 */
	
	public CATActionCommandT(Object owner, 
			String name,
			IActionT<T> action)
	{
		this(owner, name, action, null, null);
	}	
	
	
	@Override
	public void Execute(T parameter)
	{
		Logger.Trace("{0}.{1} Dispatching command...", _ownerTypeName, _name);

		// The parameter and CanExecute are captured here; the queued action receives this
		// parameter reference.
		CommandDispatcher.Current.Dispatch(DispatchedCommand.Create(this, _action, parameter, Logger));
	}

	@Override
	public void ExecuteNow(T parameter)
	{
	    // Create a dispatched command, but do not fire the event on the dispatcher.
		DispatchedCommand.Create(this, _action, parameter, Logger).Execute();
	}
}
