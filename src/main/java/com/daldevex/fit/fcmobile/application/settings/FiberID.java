/*
 * Builds fiber labels from a name, an index and an increment, each kept in a leaf with the
 * defaults "Fiber", 0 and 1. toString joins the name and the index with a chosen FieldSeparator.
 * Save commits the storage provider after the base save, so the values persist at once.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

import java.util.Locale;

public class FiberID extends TreeSettingsNode implements IFiberID
{
	private IStorageProvider _storageProvider;
	private TreeSettingsLeaf<String> _fiberName;
	private TreeSettingsLeaf<Integer> _index;
	private TreeSettingsLeaf<Integer> _increment;

	public FiberID(TreeSettingsNode parent, String nodeLabel, IStorageProvider storageProvider)
	{
		super(parent, nodeLabel);
		_storageProvider = storageProvider;

		_fiberName = new TreeSettingsLeaf<String>(String.class, this, "FiberName", leaf_PropertyChangedHandler, storageProvider, "Fiber");
		_index = new TreeSettingsLeaf<Integer>(Integer.class, this, "Index", leaf_PropertyChangedHandler, storageProvider, 0);
		_increment = new TreeSettingsLeaf<Integer>(Integer.class, this, "Increment", leaf_PropertyChangedHandler, storageProvider, 1);

		super.putAllChildren();
	}

	public String getFiberName()
	{
		return _fiberName.getValue();
	}

	public void setFiberName(String value)
	{
		_fiberName.setValue(value);
	}

	public int getIndex()
	{
		return _index.getValue();
	}

	public void setIndex(int value)
	{
		_index.setValue(value);
	}

	public int getIncrement()
	{
		return _increment.getValue();
	}

	public void setIncrement(int value)
	{
		_increment.setValue(value);
	}

	@Override
	public void Save()
	{
		super.Save();
		_storageProvider.commit();
	}

	public String toString(FieldSeparator fieldSeparator)
	{
		// An index of -1 drops the number, and only the name is returned.
		if (getIndex() != -1)
		{
			// With an empty name, only the index is returned, so index 7 gives "7".
			if (Utils.IsNullOrEmpty(getFiberName()))
			{
				return String.valueOf(getIndex());
			}
			else
			{
				// Locale.US keeps the number in ASCII digits. Name "Fiber" with index 3 gives
				// "Fiber-3" using Dash and "Fiber3" using None.
				return String.format(Locale.US, "%s%s%d", getFiberName(), fieldSeparator.getStringValue(), getIndex());
			}
		}
		else
		{
			return getFiberName();
		}
	}
}
