package com.daldevex.fit.applications.setup;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;

import java.util.List;

/**
 * A settings page, of the app or of a device, in a tree of pages. It is bound as a fragment's
 * model, so it notifies property changes.
 */
public interface ISetupGroup extends INotifyPropertyChanged
{
	String getName();

	/**
	 * The child pages in the order they were added.
	 */
	List<ISetupGroup> getChildren();

	ISetupGroup getSelectedChild();

	/**
	 * Selects one of the child pages.
	 */
	ICATCommandT<ISetupGroup> getSetSelectedChild();

	/**
	 * Validates and commits every page of this tree.
	 */
	ICATCommand getCommitChanges();

	/**
	 * Closes this tree; the parameter asks for the changes to be committed first.
	 */
	ICATCommandT<Boolean> getClose();

	ISetupGroup getParent();

	boolean getIsClosed();
}
