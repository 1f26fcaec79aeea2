package com.daldevex.fit.applications.setup;

import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.EventDefinition;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.IValidateInputs;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every settings page. Pages form a tree: CommitChanges runs through the whole tree and
 * Close closes every page of it, each page raising its closed event with its own
 * SetupClosedEventArgs, so listeners can tell which page closed and whether it was committed.
 */
public abstract class SetupGroup implements ISetupGroup
{
	/**
	 * Read live by getName: some pages pass null to the constructor and set it afterwards.
	 */
	protected String _name;
	protected IEventScope _eventScope;
	protected ILogger Logger;
	protected PropertyChangedEvent _propChangedEvent = new PropertyChangedEvent();

	private EventDefinition _previewClosedEvt;
	private EventDefinition _closedEvt;
	private List<ISetupGroup> _children = new ArrayList<ISetupGroup>();
	private SetupGroup _parent;
	private ISetupGroup _selectedChild;
	private boolean _isClosed;
	/**
	 * Remembered from the commit command, so a later Close(false) still reports a committed close
	 * (Back in the settings screen commits, then closes with false).
	 */
	private boolean _changesCommitted;

	private CATActionCommandT<ISetupGroup> _setSelectedChildCmd;
	private CATActionCommand _commitChangesCmd;
	private CATActionCommandT<Boolean> _closeCmd;

	protected SetupGroup(String name, IEventScope eventScope, ILoggerFactory loggerFactory,
			EventDefinition previewClosedEvt, EventDefinition closedEvt)
	{
		_name = name;
		_eventScope = eventScope;
		Logger = loggerFactory.CreateLogger(this);
		_previewClosedEvt = previewClosedEvt;
		_closedEvt = closedEvt;

		_setSelectedChildCmd = new CATActionCommandT<ISetupGroup>(this, "SetSelectedChild", new IActionT<ISetupGroup>()
		{
			@Override
			public void Invoke(ISetupGroup item)
			{
				SetSelectedChildImpl(item);
			}
		}, Logger);
		_commitChangesCmd = new CATActionCommand(this, "CommitChanges", new IAction()
		{
			@Override
			public void Invoke()
			{
				CommitTree();
			}
		}, Logger);
		_closeCmd = new CATActionCommandT<Boolean>(this, "Close", new IActionT<Boolean>()
		{
			@Override
			public void Invoke(Boolean item)
			{
				// A tree is closed once; a second request (e.g. a disconnect after Back) is ignored.
				if (_isClosed)
					Logger.Debug("{0} is already closed", getName());
				else
					CloseImpl(item);
			}
		}, Logger);
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public List<ISetupGroup> getChildren()
	{
		return _children;
	}

	@Override
	public ISetupGroup getSelectedChild()
	{
		return _selectedChild;
	}

	@Override
	public ICATCommandT<ISetupGroup> getSetSelectedChild()
	{
		return _setSelectedChildCmd;
	}

	@Override
	public ICATCommand getCommitChanges()
	{
		return _commitChangesCmd;
	}

	@Override
	public ICATCommandT<Boolean> getClose()
	{
		return _closeCmd;
	}

	@Override
	public ISetupGroup getParent()
	{
		return _parent;
	}

	@Override
	public boolean getIsClosed()
	{
		return _isClosed;
	}

	@Override
	public IPropertyChangedEvent PropertyChanged()
	{
		return _propChangedEvent;
	}

	protected void NotifyPropertyChanged(String propertyName)
	{
		_propChangedEvent.Invoke(this, new PropertyChangedEventArgs(propertyName));
	}

	/**
	 * Adds a child page (a SetupGroup) and makes this group its parent.
	 */
	protected void AddChild(ISetupGroup child)
	{
		((SetupGroup) child)._parent = this;
		_children.add(child);
	}

	/**
	 * Saves this page's own changes; the commit command calls it on every page of the tree.
	 */
	public abstract void CommitChanges();

	/**
	 * Closes the tree: Close(true) commits first and stays open if an input is refused. Then
	 * previewClosed is raised, and every page, children before their parent, raises its closed
	 * event, runs DoFinalClose and DoDispose.
	 */
	protected void CloseImpl(boolean commitChanges)
	{
		if (commitChanges && !CommitTree())
			return;

		boolean committed = _changesCommitted;
		Logger.Debug("Closing {0}, changes committed: {1}", getName(), committed);
		_eventScope.getRaisableEvent(_previewClosedEvt).RaiseEvent(new CATEventArgsT<SetupClosedEventArgs>(
				this, _previewClosedEvt, new SetupClosedEventArgs(this, committed)));
		CloseTree(committed);
	}

	/**
	 * Runs last on each closing page, after its closed event.
	 */
	public void DoFinalClose(boolean changesCommitted)
	{
		NotifyPropertyChanged("IsClosed");
	}

	/**
	 * Runs after DoFinalClose on each closing page; pages unhook their handlers here.
	 */
	protected void DoDispose()
	{
	}

	private void SetSelectedChildImpl(ISetupGroup child)
	{
		_selectedChild = child;
		NotifyPropertyChanged("SelectedChild");
	}

	/**
	 * Asks every page of the tree that validates its inputs first; only when all accept are the
	 * pages committed, parents before children. Returns whether the tree was committed.
	 */
	private boolean CommitTree()
	{
		List<SetupGroup> pages = new ArrayList<SetupGroup>();
		CollectTree(pages);
		for (SetupGroup page : pages)
		{
			if (page instanceof IValidateInputs && !((IValidateInputs) page).ValidateInputs())
			{
				Logger.Warn("{0}: inputs refused, nothing committed", page.getName());
				return false;
			}
		}
		for (SetupGroup page : pages)
		{
			Logger.Debug("Committing {0}", page.getName());
			page.CommitChanges();
			page._changesCommitted = true;
		}
		return true;
	}

	private void CollectTree(List<SetupGroup> pages)
	{
		pages.add(this);
		for (ISetupGroup child : _children)
			((SetupGroup) child).CollectTree(pages);
	}

	private void CloseTree(boolean committed)
	{
		for (ISetupGroup child : _children)
			((SetupGroup) child).CloseTree(((SetupGroup) child)._changesCommitted);

		// A page closed before on its own is not closed again.
		if (_isClosed)
			return;
		_isClosed = true;
		_eventScope.getRaisableEvent(_closedEvt).RaiseEvent(new CATEventArgsT<SetupClosedEventArgs>(
				this, _closedEvt, new SetupClosedEventArgs(this, committed)));
		DoFinalClose(committed);
		DoDispose();
	}
}
