/*
 * Root of the application's settings tree. It builds each section node under itself with one
 * shared storage provider and exposes the sections through typed getters. The root has no parent
 * and the label "FCMobileAppSettings". Save runs the base tree save and then commits the provider,
 * so the writes from all sections become durable in one step. Copying and cloning use the base
 * node operations, and New rebuilds a whole root.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;
import com.daldevex.fit.fcmobile.application.inspection.DocumentModelState;

public class FCMobileAppSettings extends TreeSettingsNode implements IFCMobileAppSettings
{
	private IStorageProvider _storageProvider;
	private IMicroscope _microscope;
	private IOPM _opm;
	private Reporting _reporting;
	private UserInfo _userInfo;
	private IEULA _eula;
	private IWifi _wifi;
	private IBluetooth _bluetooth;
	private ISelections _docModel;
	private StrataSyncInfo _strataSyncInfo;

	public FCMobileAppSettings(IStorageProvider storageProvider)
	{
		// A null parent marks this node as the root of the tree.
		super(null, "FCMobileAppSettings");
		_storageProvider = storageProvider;
		_microscope = new Microscope(this, "Microscope", _storageProvider);
		_opm = new OPM(this, "OPM", _storageProvider);
		_reporting = new Reporting(this, "Reporting", _storageProvider);
		_userInfo = new UserInfo(this, "UserInfo", _storageProvider);
		_eula = new EULA(this, "EULA", _storageProvider);
		_wifi = new Wifi(this, "Wi-Fi", _storageProvider);
		_bluetooth = new Bluetooth(this, "Bluetooth", _storageProvider);
		_docModel = new DocumentModelState(this, "DocumentModelState", _storageProvider);
		_strataSyncInfo = new StrataSyncInfo(this, "StrataSyncInfo", storageProvider);

		// This runs after every section is constructed, so each section exists when the base node
		// gathers its children.
		super.putAllChildren();
	}

	public IMicroscope getMicroscope()
	{
		return _microscope;
	}

	public IOPM getOPM()
	{
		return _opm;
	}

	public IReporting getReporting()
	{
		return _reporting;
	}

	public IUserInfo getUserInfo()
	{
		return _userInfo;
	}

	@Override
	public IStrataSyncInfo getStrataSyncInfo()
	{
		return _strataSyncInfo;
	}

	public IEULA getEULA()
	{
		return _eula;
	}

	public IWifi getWifi()
	{
		return _wifi;
	}

	public IBluetooth getBluetooth()
	{
		return _bluetooth;
	}

	public ISelections getDocumentModelState()
	{
		return _docModel;
	}

	public void Save()
	{
		super.Save();
		// The commit comes after the base save so that it covers everything the sections wrote.
		_storageProvider.commit();
	}

	public void CopyBranchFrom(FCMobileAppSettings other)
	{
		this.CopyFrom(other);
	}

	public FCMobileAppSettings CloneBranch()
	{
		return (FCMobileAppSettings) this.Clone();
	}

	@Override
	protected TreeSettingsNode New(TreeSettingsNode parent, String nodeLabel)
	{
		// Ignores the parent and label arguments and returns a new root that uses this instance's
		// storage provider.
		return new FCMobileAppSettings(_storageProvider);
	}
}
