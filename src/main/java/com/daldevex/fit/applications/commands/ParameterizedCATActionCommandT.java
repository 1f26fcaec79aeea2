/*
 * Binds a one-argument action command to a value stored beforehand, so callers can execute it with
 * no argument.
 */
package com.daldevex.fit.applications.commands;

import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.logging.ILogger;

public class ParameterizedCATActionCommandT<T> extends CATActionCommandT<T>
		implements IParameterizedCATCommand<T> {
	private T _param;

	public ParameterizedCATActionCommandT(Object owner, String id,
			IActionT<T> command, ILogger logger) {
		super(owner, id, command, logger);
	}

	/**
	 * The passed parameter is ignored; the stored value, null until setParam is called, goes to
	 * the base Execute instead.
	 */
	protected void ICommand_Execute(Object parameter) {
		super.Execute(_param);
	}
	
	@Override
	public void setParam(T param) {
		_param = param;
	}

	@Override
	public T getParam() {
		return _param;
	}

	@Override
	public void Execute() {
		super.Execute(_param);
	}

	@Override
	public void ExecuteNow() {
		super.ExecuteNow(_param);
	}
}
