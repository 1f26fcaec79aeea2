package com.daldevex.fit.applications.commands;

import com.daldevex.fit.dotnet.IActionT2;
import com.daldevex.fit.logging.ILogger;

/**
 * Command that runs a two-argument IActionT2; both arguments are supplied on each call.
 */
public class CATActionCommandT2<T1, T2> extends CATCommandBase implements ICATCommandT2<T1, T2>
{
	private IActionT2<T1, T2> _action;
	
	/**
	 * Initializes a new instance of the CATActionCommandT2 class.
	 * 
	 * @param owner
	 * @param name
	 * @param action
	 * @param strategy
	 * @param logger
	 */
	public CATActionCommandT2(Object owner, 
			String name, 
			IActionT2<T1, T2> action, 
			ICanExecuteStrategy strategy,
			ILogger logger)
	{
		super(owner, name, strategy, logger);
		_action = action;	
	}
	
	/**
	 * Initializes a new instance of the CATActionCommandT2 class.
	 *  
	 * @param owner
	 * @param name
	 * @param action
	 * @param logger
	 */
	public CATActionCommandT2(Object owner, 
			String name, 
			IActionT2<T1, T2> action,
			ILogger logger)	
	{
		this(owner, name, action, null, logger);
	}
	
	/**
	 * Initializes a new instance of the CATActionCommandT2 class.
	 *  
	 * @param owner
	 * @param name
	 * @param action
	 */
	
	public CATActionCommandT2(Object owner, 
			String name,
			IActionT2<T1, T2> action)
	{
		this(owner, name, action, null, null);
	}	
	
	
	@Override
	public void Execute(T1 param1, T2 param2)
	{
		Logger.Trace("{0}.{1} Dispatching command...", _ownerTypeName, _name);

		// Both parameters and CanExecute are captured here, before the dispatcher runs the
		// command.
		CommandDispatcher.Current.Dispatch(DispatchedCommand.Create(this, _action, param1, param2, Logger));
	}

	@Override
	public void ExecuteNow(T1 param1, T2 param2)
	{
	    // Create a dispatched command, but do not fire the event on the dispatcher.
		DispatchedCommand.Create(this, _action, param1, param2, Logger).Execute();
	}
}
