/*
 * Two-argument form of the same idea: each parameter is stored through its own setter, and both
 * are passed together, in order, to the base command whenever it runs.
 */
package com.daldevex.fit.applications.commands;

import com.daldevex.fit.dotnet.IActionT2;
import com.daldevex.fit.logging.ILogger;

public class ParameterizedCATActionCommandT2<T1, T2> extends
		CATActionCommandT2<T1, T2> implements IParameterizedCATCommandT2<T1, T2> {
	private T1 _param1;
	private T2 _param2;

	public ParameterizedCATActionCommandT2(Object owner, String id,
			IActionT2<T1, T2> command, ILogger logger) {
		super(owner, id, command, logger);
	}

	/**
	 * Ignores its argument; both stored values, null until set, go to the base Execute.
	 */
	protected void ICommand_Execute(Object parameter) {
		super.Execute(_param1, _param2);
	}

	@Override
	public void setParam1(T1 param1) {
		_param1 = param1;
	}

	@Override
	public T1 getParam1() {
		return _param1;
	}

	@Override
	public void setParam2(T2 param2) {
		_param2 = param2;
	}

	@Override
	public T2 getParam2() {
		return _param2;
	}

	@Override
	public void Execute() {
		super.Execute(_param1, _param2);
	}

	@Override
	public void ExecuteNow() {
		super.ExecuteNow(_param1, _param2);
	}
}
