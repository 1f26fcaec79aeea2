/*
 * Singleton that wraps each dispatched command in a Runnable and hands it to FCMExecutor.post.
 * When the Runnable runs, it calls DispatchedCommand.Execute, which performs its own CanExecute
 * check and error handling.
 */
package com.daldevex.fit.applications.commands;

import com.daldevex.fit.fcmobile.application.FCMExecutor;

/// <summary>
/// public Class for dispatching commands
/// </summary>
public class CommandDispatcher
{
	private static class ExecuteCommand implements Runnable {
		
		private DispatchedCommand _command;

		public ExecuteCommand(DispatchedCommand command)
		{
			_command = command;
		}
		
		@Override
		public void run() {
			_command.Execute();
		}
	}
	
	private CommandDispatcher() {}
	
	public static final CommandDispatcher Current = new CommandDispatcher();
	
	/**
	 * Schedules the DispatchedCommand object for execution.
	 */
	public void Dispatch(DispatchedCommand command) {
		FCMExecutor.post(new ExecuteCommand(command));
	}

}
