/*
 * Forms the base for firmware update setup groups, holding the current firmware version, the
 * latest known version and whether updating is supported. Three derived flags, IsUpdateAvailable,
 * IsUpdateAvailableAndSupported and IsUpdateAvailableAndNotSupported, are computed by
 * PropertyEvaluators that re-run when CurrentFirmwareVersion changes. The UpdateFirmware command
 * can run only while IsUpdateAvailableAndSupported is true, and runs the subclass's
 * UpdateFirmwareImpl. Subclasses supply the latest version, the support flag and the result, and
 * report progress through RaiseStatusUpdate.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.PropertyEvaluator;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IFuncT;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.KeepAliveRefs;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.smartclassfiber.FirmwareResult;

public abstract class CommonFirmwareUpdateModel extends SetupGroup
{
	private boolean _fwUpdateSupported;
	private Version _latestAvailableVersion;
	private FirmwareResult _updateResult;
	
	protected ObservableProperty<Version> _curFirmwareVerProp;
	protected ObservableProperty<Boolean> _updateAvailableProp;
	protected ObservableProperty<Boolean> _updateAvailableAndSupportedProp;
	protected ObservableProperty<Boolean> _updateAvailableAndNotSupportedProp;
	
	protected CATActionCommand _updateFirmwareCmd;

	protected IMessageBoxService _msgBoxSvc;
	protected IApplicationStatus _appStatus;
	protected ILogger _logger;
	
	/**
	 * Public action that raises a property change for whatever name it is given; RaiseStatusUpdate
	 * and DoFinalClose use it to signal status changes.
	 */
	public IActionT<String> _updateStatus = new IActionT<String>()
	{
		@Override
		public void Invoke(String item)
		{
			NotifyPropertyChanged(item);
		}
	};
	
	protected CommonFirmwareUpdateModel(IEventScope eventScope, IMessageBoxService msgBoxSvc, IApplicationStatus appStatus, ILoggerFactory loggerFactory)
	{
		super("Firmware", eventScope, loggerFactory, EventIDs.Window.DeviceSetupPreviewClosed, EventIDs.Window.DeviceSetupClosed);

		// Shared by the four observable properties so that their changes surface as this model's
		// property changes.
		IActionT<String> _notifyPropertyChanged = new IActionT<String>()
		{
			@Override
			public void Invoke(String item)
			{
				NotifyPropertyChanged(item);
			}
		};
		
		_curFirmwareVerProp = new ObservableProperty<Version>(this, "CurrentFirmwareVersion", Version.class, _notifyPropertyChanged);
		_updateAvailableProp = new ObservableProperty<Boolean>(this, "IsUpdateAvailable", Boolean.class, _notifyPropertyChanged, null, true);
		_updateAvailableAndSupportedProp = new ObservableProperty<Boolean>(this, "IsUpdateAvailableAndSupported", Boolean.class, _notifyPropertyChanged, null, true);
		_updateAvailableAndNotSupportedProp = new ObservableProperty<Boolean>(this, "IsUpdateAvailableAndNotSupported", Boolean.class, _notifyPropertyChanged, null, false);
		
		// The command's action calls the abstract UpdateFirmwareImpl, so each subclass decides
		// what an update does.
		_updateFirmwareCmd = new CATActionCommand(this, "UpdateFirmware",
				new IAction()
				{
                    @Override
                    public void Invoke()
                    {
                        UpdateFirmwareImpl();
                    }				    
				}, loggerFactory.CreateLogger("FirmwareUpdate.Command"));
		
		// Example: latest 2.1 with current 2.0 gives lessThan true, so the flag is true; with
		// current null it is still true; with latest null it is false whatever the current
		// version.
		PropertyEvaluator<Boolean> updateAvailableEval = new PropertyEvaluator<Boolean>(_updateAvailableProp, "Value");
		updateAvailableEval.setEvaluateFunction(new IFuncT<Boolean>()
		{
			@Override
			public Boolean Invoke()
			{
				//false if no latest version is known; true if the current version is unknown or older than the latest
				return (_latestAvailableVersion == null) ? false : 
					(_curFirmwareVerProp.getValue() != null) ? Version.lessThan(_curFirmwareVerProp.getValue(), _latestAvailableVersion) : true;
			}
		});
		// The only trigger is CurrentFirmwareVersion; setLatestAvailableVersion and
		// setIsUpdateSupported raise nothing, so their values reach the flags only at the next
		// current-version change.
		updateAvailableEval.AddPropertyTrigger(CommonFirmwareUpdateModel.this, "CurrentFirmwareVersion");
		// The evaluator is a local, so it is registered with KeepAliveRefs against this model
		// rather than left unreferenced.
		KeepAliveRefs.Add(this, updateAvailableEval);
		
		PropertyEvaluator<Boolean> updateAvailableSupportedEval = new PropertyEvaluator<Boolean>(_updateAvailableAndSupportedProp, "Value");
		updateAvailableSupportedEval.setEvaluateFunction(new IFuncT<Boolean>()
		{
			@Override
			public Boolean Invoke()
			{
				// Same test as IsUpdateAvailable, gated on support: with supported true, latest
				// 2.1 and current 2.0 this gives true and enables the command.
				return (!_fwUpdateSupported) ? false :
					//false if no latest version is known; true if the current version is unknown or older than the latest
					(_latestAvailableVersion == null) ? false :
						(_curFirmwareVerProp.getValue() != null) ? Version.lessThan(_curFirmwareVerProp.getValue(), _latestAvailableVersion) : true;
			}
		});
		updateAvailableSupportedEval.AddPropertyTrigger(CommonFirmwareUpdateModel.this, "CurrentFirmwareVersion");
		KeepAliveRefs.Add(this, updateAvailableSupportedEval);
		
		PropertyEvaluator<Boolean> updateAvailableNotSupportedEval = new PropertyEvaluator<Boolean>(_updateAvailableAndNotSupportedProp, "Value");
		updateAvailableNotSupportedEval.setEvaluateFunction(new IFuncT<Boolean>()
		{
			@Override
			public Boolean Invoke()
			{
				// Mirror of the supported case: with supported false, latest 2.1 and current 2.0
				// this gives true, so views can show that an update exists but cannot be applied.
				return (_fwUpdateSupported) ? false :
					//false if no latest version is known; true if the current version is unknown or older than the latest
					(_latestAvailableVersion == null) ? false :
						(_curFirmwareVerProp.getValue() != null) ? Version.lessThan(_curFirmwareVerProp.getValue(), _latestAvailableVersion) : true;
			}
		});
		updateAvailableNotSupportedEval.AddPropertyTrigger(CommonFirmwareUpdateModel.this, "CurrentFirmwareVersion");
		KeepAliveRefs.Add(this, updateAvailableNotSupportedEval);
		
		// Built without a target property; it only feeds the command's can-execute strategy and is
		// re-evaluated when IsUpdateAvailableAndSupported changes.
		PropertyEvaluator<Boolean> config = new PropertyEvaluator<Boolean>();
		config.setEvaluateFunction(new IFuncT<Boolean>()
		{
			@Override
			public Boolean Invoke()
			{
				return _updateAvailableAndSupportedProp.getValue();
			}	
		});
		config.AddPropertyTrigger(CommonFirmwareUpdateModel.this, "IsUpdateAvailableAndSupported");
		_updateFirmwareCmd.ConfigureCanExecuteStrategy(config);
		
		_msgBoxSvc = msgBoxSvc;
		_appStatus = appStatus;
		_logger = loggerFactory.CreateLogger(this);
	}
	
	public Version getCurrentFirmwareVersion()
	{
		return _curFirmwareVerProp.getValue();
	}
	
	public Version getLatestAvailableVersion()
	{
		return _latestAvailableVersion;
	}
	
	/**
	 * Changes no property and triggers no evaluator on its own.
	 */
	protected void setLatestAvailableVersion(Version value)
	{
		_latestAvailableVersion = value;
	}
	
	public boolean getIsUpdateAvailable()
	{
		return _updateAvailableProp.getValue();
	}
	
	public boolean getIsUpdateAvailableAndSupported()
	{
		return _updateAvailableAndSupportedProp.getValue();
	}

	public boolean getIsUpdateAvailableAndNotSupported()
	{
		return _updateAvailableAndNotSupportedProp.getValue();
	}
	
	/**
	 * Like setLatestAvailableVersion, this does not re-run the derived flags.
	 */
	public void setIsUpdateSupported(boolean value)
	{
		_fwUpdateSupported = value;
	}
	
	public boolean getIsUpdateSupported()
	{
		return _fwUpdateSupported;
	}
	
	@Override
    public void CommitChanges()
    {
    }
	
	public ICATCommand getUpdateFirmware()
	{
		return _updateFirmwareCmd;
	}
	
	public FirmwareResult getUpdateResult()
	{
		return _updateResult;
	}
	
	protected void setUpdateResult(FirmwareResult value)
	{
		_updateResult = value;
	}
	
	/**
	 * The value is used as a property name, so listeners receive a property change named by the
	 * status text.
	 */
	protected void RaiseStatusUpdate(String value)
	{
		_updateStatus.Invoke(value);
	}
	
	public abstract void CancelUpdate();
	
	@Override
	public void DoFinalClose(boolean changesCommitted)
	{
		super.DoFinalClose(changesCommitted);
		_updateStatus.Invoke("Closed");
	}
	
	protected abstract void UpdateFirmwareImpl();
}
