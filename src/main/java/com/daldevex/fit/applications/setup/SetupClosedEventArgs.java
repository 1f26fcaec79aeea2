package com.daldevex.fit.applications.setup;

/**
 * Payload of a setup group's closed event: the page that closed and whether its changes were
 * committed.
 */
public class SetupClosedEventArgs
{
	private ISetupGroup _source;
	private boolean _commitChanges;

	public SetupClosedEventArgs(ISetupGroup source, boolean commitChanges)
	{
		_source = source;
		_commitChanges = commitChanges;
	}

	/**
	 * Not final: subclasses may narrow the type.
	 */
	public ISetupGroup getSource()
	{
		return _source;
	}

	public boolean getCommitChanges()
	{
		return _commitChanges;
	}
}
