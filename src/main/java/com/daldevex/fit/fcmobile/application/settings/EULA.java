/*
 * Records whether the user has accepted the licence agreement, as one boolean leaf whose label
 * includes the version number. Setting the flag commits storage at once instead of waiting for a
 * full tree save.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

public class EULA extends TreeSettingsNode implements IEULA
{
	public int EULA_VERSION = 2;
	private IStorageProvider _storageProvider;
	private TreeSettingsLeaf<Boolean> _hasAcceptedEULA;

	public EULA(TreeSettingsNode parent, String nodeLabel, IStorageProvider storageProvider)
	{
		super(parent, nodeLabel);
		_storageProvider = storageProvider;

		// With EULA_VERSION set to 2, the label is "HasAcceptedEULA2". A different version reads a
		// different leaf, which starts out false.
		String leafName = "HasAcceptedEULA" + EULA_VERSION;
		_hasAcceptedEULA = new TreeSettingsLeaf<Boolean>(Boolean.class, this, leafName, leaf_PropertyChangedHandler, _storageProvider, false);
		_children.put(leafName, _hasAcceptedEULA);
	}

	@Override
	public boolean getHasAcceptedEULA()
	{
		return _hasAcceptedEULA.getValue();
	}

	@Override
	public void setHasAcceptedEULA(boolean value)
	{
		_hasAcceptedEULA.setValue(value);
		// Committing here makes an acceptance persist even if no full Save follows it.
		_storageProvider.commit();
	}
}
