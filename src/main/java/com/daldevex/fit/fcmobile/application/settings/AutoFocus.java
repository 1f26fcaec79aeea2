/*
 * Holds two boolean auto-focus options as one branch of the settings tree. Each option is a leaf
 * under this node, stored through the shared storage provider and defaulting to false. The typed
 * getters and setters read and write those leaves directly, and each leaf reports changes through
 * the base node's property-changed handler. Copying and cloning reuse the base tree operations,
 * and New supplies a fresh AutoFocus with the same parent, label and storage provider.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

public class AutoFocus extends TreeSettingsNode implements IAutoFocus
{
	private IStorageProvider _storageProvider;

	private TreeSettingsLeaf<Boolean> _runOnInsert;
	private TreeSettingsLeaf<Boolean> _testOnAutoFocus;

	public AutoFocus(TreeSettingsNode parent, String nodeLabel, IStorageProvider storageProvider)
	{
		super(parent, nodeLabel);
		_storageProvider = storageProvider;

		// The leaf label and the _children key are the same string, so a lookup by key finds the
		// leaf that is stored under that label.
		_runOnInsert = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "RunOnInsert", leaf_PropertyChangedHandler, _storageProvider, false);
		_children.put("RunOnInsert", _runOnInsert);

		_testOnAutoFocus = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "TestOnAutoFocus", leaf_PropertyChangedHandler, _storageProvider, false);
		_children.put("TestOnAutoFocus", _testOnAutoFocus);
	}

	@Override
	public Boolean getRunOnInsert()
	{
		return _runOnInsert.getValue();
	}

	@Override
	public void setRunOnInsert(Boolean value)
	{
		_runOnInsert.setValue(value);
	}

	@Override
	public Boolean getTestOnAutoFocus()
	{
		return _testOnAutoFocus.getValue();
	}

	@Override
	public void setTestOnAutoFocus(Boolean value)
	{
		_testOnAutoFocus.setValue(value);
	}

	public void CopyBranchFrom(AutoFocus other)
	{
		this.CopyFrom(other);
	}

	public AutoFocus CloneBranch()
	{
		return (AutoFocus) this.Clone();
	}

	/**
	 * Returns a new AutoFocus built from the given parent, label and provider, so a node made this
	 * way has the same two leaves with the same defaults.
	 */
	protected TreeSettingsNode New(TreeSettingsNode parent, String nodeLabel, IStorageProvider storageProvider)
	{
		return new AutoFocus(parent, nodeLabel, storageProvider);
	}
}
