package com.daldevex.fit.applications.commands;

import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.logging.ILogger;

/**
 * Command that runs a parameterless IAction, either through CommandDispatcher or directly on the
 * calling thread.
 */
public class CATActionCommand extends CATCommandBase implements ICATCommand
{
	private IAction _action;
	
	/**
	 * Initializes a new instance of the CATActionCommand class.
	 * 
	 * @param owner
	 * @param name
	 * @param action
	 * @param strategy
	 * @param logger
	 */
	public CATActionCommand(Object owner, 
			String name, 
			IAction action, 
			ICanExecuteStrategy strategy,
			ILogger logger)
	{
		super(owner, name, strategy, logger);
		_action = action;	
	}
	
	/**
	 * Initializes a new instance of the CATActionCommand class.
	 *  
	 * @param owner
	 * @param name
	 * @param action
	 * @param logger
	 */
	public CATActionCommand(Object owner, 
			String name, 
			IAction action,
			ILogger logger)	
	{
		this(owner, name, action, null, logger);
	}
	
	/**
	 * Initializes a new instance of the CATActionCommand class.
	 *  
	 * @param owner
	 * @param name
	 * @param action
	 */
	
	public CATActionCommand(Object owner, 
			String name,
			IAction action)
	{
		this(owner, name, action, null, null);
	}	
	
	
	@Override
	public void Execute()
	{
		Logger.Trace("{0}.{1} Dispatching command...", _ownerTypeName, _name);

		// CanExecute is sampled when the DispatchedCommand is created here, not when the
		// dispatcher later runs it.
		CommandDispatcher.Current.Dispatch(DispatchedCommand.Create(this, _action, Logger));
	}

	@Override
	public void ExecuteNow()
	{
        // Create a dispatched command, but do not fire the event on the dispatcher.
		DispatchedCommand.Create(this, _action, Logger).Execute();
	}
}
