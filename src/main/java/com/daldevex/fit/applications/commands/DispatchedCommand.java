/*
 * Record of one command invocation. A Create factory captures the command, its action, zero to two
 * parameters, a logger and the command's CanExecute value at that moment. Execute later checks
 * that captured flag rather than the live value, runs the action with the stored parameters
 * through Delegate.DynamicInvoke, and routes any exception to the exception handler or prints it.
 * The CATActionCommand classes build these either to pass to CommandDispatcher or to execute at
 * once.
 */
package com.daldevex.fit.applications.commands;

import com.daldevex.fit.dotnet.Delegate;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IActionT2;
import com.daldevex.fit.dotnet.IDelegate;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.logging.ILogger;

/// <summary>
/// public Class for dispatched commands
/// </summary>
public class DispatchedCommand
{
    ///////////////////////////////////////////
    // Private Definitions
    ///////////////////////////////////////////
	
	private ICATCommandBase _command;
    /**
     * Length matches the action's arity (0, 1 or 2), with the parameters in call order.
     */
    private Object[] _parameters;
    /**
     * Captured at creation, so a change to CanExecute between dispatch and execution does not
     * affect whether the action runs.
     */
    private boolean _canExecute;
    private IDelegate _execDelegate;
    /**
     * No factory sets this; only setDispatchedBy assigns it, so it stays null unless a caller sets
     * it.
     */
    private ICATCommandBase _dispatchedBy;
    /**
     * May be null; Trace then skips logging.
     */
    private ILogger _logger;



    ///////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////
	
    public static DispatchedCommand Create(ICATCommand command, IAction execAction, ILogger logger)
    {
        // The constructor is private, so these factories are the only way to get an instance, and
        // each returns it fully initialised.
        DispatchedCommand tmp = new DispatchedCommand();
        return tmp.Init(command, execAction, logger);
    }

    public static<T> DispatchedCommand Create(ICATCommandT<T> command, IActionT<T> execAction, T param, ILogger logger)
    {
        DispatchedCommand tmp = new DispatchedCommand();
        return tmp.Init(command, execAction, param, logger);
    }

    public static<T1,T2> DispatchedCommand Create(ICATCommandT2<T1,T2> command, IActionT2<T1,T2> execAction, T1 param1, T2 param2, ILogger logger)
    {
        DispatchedCommand tmp = new DispatchedCommand();
        return tmp.Init(command, execAction, param1, param2, logger);
    }


    private DispatchedCommand()
    {
    	
    }
    
    private DispatchedCommand Init(ICATCommand command, IAction execAction, ILogger logger)
    {
        _parameters = new Object[0];
        _command = command;
        _execDelegate = execAction;
        _logger = logger;
        // For a dispatched command this is the value when Dispatch was requested, not when the
        // queued Runnable later runs.
        _canExecute = command.getCanExecute();
        return this;
    }

    private<T> DispatchedCommand Init(ICATCommandT<T> command, IActionT<T> execAction, T param, ILogger logger)
    {
        _parameters = new Object[1];
        
        _parameters[0] = param;
        _command = command;
        _execDelegate = execAction;
        _logger = logger;
        _canExecute = command.getCanExecute();
        return this;
    }

    private<T1,T2> DispatchedCommand Init(ICATCommandT2<T1, T2> command, IActionT2<T1, T2> execAction, T1 param1, T2 param2, ILogger logger)
    {
        _parameters = new Object[2];

        _parameters[0] = param1;
        _parameters[1] = param2;
        _command = command;
        _execDelegate = execAction;
        _logger = logger;
        _canExecute = command.getCanExecute();
        
        return this;
    }

    ///////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////
    private void Trace(String msg, Object... params)

    {
        // Guards against a null logger passed to a factory; CATActionCommand passes its own Logger
        // field, which CATCommandBase never leaves null.
        if (_logger != null)
        {
            _logger.Trace(msg, params);
        }
    }

    ///////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////

    public void Execute()
    {
        // A false snapshot only traces a message; the action is not invoked.
        if (!_canExecute)
        {
            Trace("{0}.{1} Execute called but CanExecute is false.", _command.getOwnerName(), _command.getName());
        }
        else
        {
            try
            {
                Trace("{0}.{1} Executing...", _command.getOwnerName(), _command.getName());

                // Any exception thrown by the action or by the invocation itself is caught below.
                Delegate.DynamicInvoke(_execDelegate, _parameters);

                Trace("{0}.{1} Execution Finished.", _command.getOwnerName(), _command.getName());
            }
            catch(Exception e)
            {
                // Exceptions do not reach the caller or the executor: they go to the handler from
                // ExceptionHandler.getInstance when one exists and are printed otherwise, and this
                // applies to ExecuteNow calls too.
                IExceptionHandler handler = ExceptionHandler.getInstance();
                if(handler != null)
                {
                    handler.uncaughtException(Thread.currentThread(), e);
                }
                else
                {
                    e.printStackTrace();
                }
            }
        }
        
    } // end public void Execute()

	public ICATCommandBase getCommand() {
		return _command;
	}

	public ICATCommandBase getDispatchedBy() {
		return _dispatchedBy;
	}

	public void setDispatchedBy(ICATCommandBase dispatchedBy) {
		this._dispatchedBy = dispatchedBy;
	}


} // end public class DispatchedCommand
