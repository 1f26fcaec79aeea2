/*
 * Setup page for StrataSync: holds the sync settings, a list of devices that can be synced, the
 * currently selected device and a command that syncs it. The device list is filled from the
 * manager at construction and refilled after a sync, and callers see it only through a read-only
 * view over the same collection. The selected device is an observable property that reports
 * SelectedDevice changes through NotifyPropertyChanged. CommitChanges saves the settings when they
 * are saveable, and Clear resets them to empty or zero values.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.settings.IStrataSyncInfo;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.stratasync.IFcmStrataSyncClient;
import com.daldevex.fit.stratasync.IStrataSyncDevice;
import com.daldevex.fit.stratasync.IStrataSyncManager;
import com.daldevex.fit.stratasync.StrataSyncArgs;
import com.daldevex.fit.stratasync.StrataSyncDevice;

public class StrataSyncInfoSetup extends SetupGroup
{
	private ILogger _logger = FCMLog.getLogger(this);

	private IStrataSyncInfo _strataSyncInfo;
	
	private IFcmStrataSyncClient _fcmStrataSyncClient; 
	
	private IStrataSyncManager _ssManager;

	private IUserInfo _userInfo;
	private IApplicationStatus _appStatus;
	private IMessageBoxService _msgBoxSvc;

	/**
	 * Backing list for _syncableDevices; it is cleared and refilled in place rather than replaced,
	 * so the read-only view created once in the constructor keeps showing the current contents.
	 */
	private ObservableCollection<IStrataSyncDevice> _ssDevices;
	
	private ReadOnlyObservableCollection<IStrataSyncDevice> _syncableDevices;
	
	// The observable property for the current device
	private ObservableProperty<IStrataSyncDevice> _selectedDevice;

	// Command to perform a strata sync on a device
	protected CATActionCommandT<StrataSyncArgs> _strataSyncCmd;
	
	public IStrataSyncInfo getStrataSyncInfo()
	{
		return this._strataSyncInfo;
	}
	
	public IFcmStrataSyncClient getFcmStrataSyncClient()
	{
		return this._fcmStrataSyncClient;
	}
	
	public IStrataSyncManager getStrataSyncManager()
	{
		return this._ssManager;
	}
	
	public ReadOnlyObservableCollection<IStrataSyncDevice> getSyncableDevices()
	{
		return this._syncableDevices;
	}

	
	public StrataSyncInfoSetup(IEventScope eventSvc,
			ILoggerFactory loggerFactory,
			IStrataSyncInfo strataSyncInfo,
			IFcmStrataSyncClient fcmStrataSyncClient,
			IStrataSyncManager ssManager,
			IUserInfo userInfo,
			IApplicationStatus appStatus,
			IMessageBoxService msgBoxSvc) 
	{
		super("StrataSync", eventSvc, loggerFactory,
				EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);

		this._strataSyncInfo = strataSyncInfo;
		this._fcmStrataSyncClient = fcmStrataSyncClient;
		this._ssManager = ssManager;
        this._ssManager = ssManager;
        this._userInfo = userInfo;
        this._appStatus = appStatus;
        this._msgBoxSvc = msgBoxSvc;
        this._ssDevices = new ObservableCollection<IStrataSyncDevice>();
        
        // populate the list of strata sync devices
        PopulateSSDevicesList();

        // Created after the first population and never replaced; later refreshes change _ssDevices
        // underneath it.
        this._syncableDevices = new ReadOnlyObservableCollection<IStrataSyncDevice>(this._ssDevices);

		// Set up the observable, shorten the callback
		IActionT<String> _notifyPropertyChanged = new IActionT<String>()
		{
			public void Invoke(String item)
			{
				StrataSyncInfoSetup.this.NotifyPropertyChanged(item);
			}
		};
		// Changes are reported under the name "SelectedDevice" through the callback above, which
		// forwards to NotifyPropertyChanged.
		this._selectedDevice = new ObservableProperty<IStrataSyncDevice>(
				this, "SelectedDevice", IStrataSyncDevice.class, _notifyPropertyChanged, _logger);

		//create command
		this._strataSyncCmd = new CATActionCommandT<StrataSyncArgs>(this, "StrataSync", new IActionT<StrataSyncArgs>()
		{
			// The command's action delegates to StrataSyncImpl.
			public void Invoke(StrataSyncArgs args)
			{
				StrataSyncImpl(args);
			}
		});
	}
	
	public void Clear()
	{
		// Resets each listed setting to empty or zero, with LatestFirmwareDeployTime stored as the
		// string "0"; nothing is saved until CommitChanges.
		this._strataSyncInfo.setTenantCode("");
		this._strataSyncInfo.setProxyServer("");
		this._strataSyncInfo.setAutoSyncingInterval(0L);
		this._strataSyncInfo.setStrataSyncServer("");
		this._strataSyncInfo.setLastSync(0L);
		this._strataSyncInfo.setLatestFirmwareDeployTime("0");
	}

	@Override
	public void CommitChanges()
	{
		ISaveable saveable = Utils.as(this._strataSyncInfo, ISaveable.class);
		// The settings are persisted only when they implement ISaveable.
		if (saveable != null)
			saveable.Save();
	}
	
    public boolean getIsSyncEnabled()
    {
    	
        return true;
    }

    /**
     * Rebuilds the list from the manager's current syncable devices, wrapping each one in a
     * StrataSyncDevice.
     */
    private void PopulateSSDevicesList()
    {
        // clear the list
        this._ssDevices.clear();
        // populate it
        for (IStrataSyncDevice syncableDevice : this._ssManager.GetSyncableDevices())
        {
            StrataSyncDevice ssDevice = new StrataSyncDevice(syncableDevice);
            this._ssDevices.add(new StrataSyncDevice(ssDevice));
        }
    }
    
	public boolean getIsDeviceSelected()
	{
		// True once setSelectedDevice has been given a non-null device.
		return this._selectedDevice.getValue() != null;
	}
	
	public void setSelectedDevice(IStrataSyncDevice value)
	{
		this._selectedDevice.setValue(value);
	}
	
	public IStrataSyncDevice getSelectedDevice()
	{
		return this._selectedDevice.getValue();
	}
	
    /**
     * Runs the sync command immediately with the selected device and the settings, then rebuilds
     * the device list so it reflects the manager's state after the sync.
     */
    public void SyncDevice(IStrataSyncDevice device)
    {
        // perform the sync
        this._strataSyncCmd.ExecuteNow(new StrataSyncArgs(this._selectedDevice.getValue(), this._strataSyncInfo));

        // need to refresh the syncable device list
        PopulateSSDevicesList();
    }

    /**
     * Syncs the current value of _selectedDevice through the manager, then rebuilds the device
     * list.
     */
    private void StrataSyncImpl(StrataSyncArgs args)
    {
        this._ssManager.SyncDevice(this._selectedDevice.getValue(), this._strataSyncInfo);

        // need to refresh the syncable device list
        PopulateSSDevicesList();
    }
}
