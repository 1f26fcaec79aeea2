/*
 * Adapts a connected PowerChek host to the OPM device model, turning host events into property
 * changes on this object and exposing device settings as commands. The constructor subscribes to
 * the host's property, freeze and unfreeze events, builds commands that each forward to a private
 * Impl method, sets the starting units from the host's modes and queues a background read of the
 * stored tips. Units follow the host's reference and watts modes. The frozen flag mirrors host
 * events and is pushed to the base class again whenever polling starts or stops. Stored tips live
 * in one observable collection behind a read-only wrapper and are refilled from the device after
 * each read or write.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.applications.commands.CATActionCommandT;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.INotificationService;
import com.daldevex.fit.fcmobile.application.workflow.ThreadPool;
import com.daldevex.fit.logging.ILoggerFactory;
import com.daldevex.fit.usbpowermeter.IReadingValues;
import com.daldevex.fit.usbpowermeter.PowerChekDeviceHost;
import com.daldevex.fit.usbpowermeter.PowerChekProductInfo;
import com.daldevex.fit.usbpowermeter.StoredTip;

import java.util.ArrayList;

/**
 * An OPM device backed by a connected PowerChek.
 */
public class PowerChekDevice extends OPMDevice implements IPowerChekDevice 
{
    /**
     * The host object that receives every query and setting sent by this class.
     */
    private PowerChekDeviceHost _pckDevice;

    /**
     * The stored tips read from the device.
     */
    private ObservableCollection<StoredTip> _storedTips;

    /**
     * Gets an object representing a collection of stored tips in the currently
     * connected PowerChek.
     */
    private ReadOnlyObservableCollection<StoredTip> StoredTips;

    /**
     * Commands created in the constructor; each forwards its argument to the matching Impl method,
     * which calls the host.
     */
    private CATActionCommandT<Integer> _setSelectedTipIndexCmd;

    private CATActionCommandT<ArrayList<StoredTip>> _setStoredTipsCmd;
    private CATActionCommandT<Boolean> _setAutoPowerOffDisabledCmd;
    private CATActionCommandT<Boolean> _setBluetoothEnabledCmd;

    /**
     * Set as soon as a tip read starts, so BeginInitializeTips reads at most once even when it is
     * called again; it stays true after a failed read.
     */
    private boolean _tipInitBegun;

    /**
     * Becomes true only after a successful read; changing it raises a TipsInitialized property
     * change.
     */
    private boolean _tipsInitialized;

    /**
     * Last frozen state reported by the host; StartReadingsImpl and StopReadingsImpl both reapply
     * it to the base class.
     */
    private boolean _isDeviceFrozen;

    private boolean _isPollingStopped;

    /**
     * PowerChekDevice constructor.
     * 
     * @param device
     *            the PowerChek to be represented.
     */
    public PowerChekDevice(PowerChekDeviceHost device, ILoggerFactory loggerFactory,
                           IEventScope eventScope, IApplicationStatus appStatus, 
                           INotificationService notifications)
    {
        super(device, loggerFactory, eventScope, appStatus, notifications);

        IActionT<String> notifyPropertyChanged = new IActionT<String>()
        {
			
			@Override
			public void Invoke(String item) 
			{
				NotifyPropertyChanged(item);
			}
        	
        };
        
        _pckDevice = device;

        // Host property changes feed device_PropertyChanged, which keeps _units in step with the
        // host's reference and watts modes.
        _pckDevice.PropertyChanged().AddHandler(new IPropertyChangedEventHandler()
		{
			@Override
			public void Invoke(Object sender, PropertyChangedEventArgs e) 
			{
				device_PropertyChanged(sender, e);
			}
		});

        // Freeze and unfreeze events only update _isDeviceFrozen and the base class's frozen flag;
        // the readings passed with a freeze are not read here.
        _pckDevice.ReadingsFrozen().AddHandler(new IActionT<IReadingValues>()
		{
			@Override
			public void Invoke(IReadingValues item) 
			{
				device_ReadingsFrozen(item);
			}
		});

        _pckDevice.ReadingsUnfrozen().AddHandler(new IAction()
		{
			@Override
			public void Invoke() 
			{
				device_ReadingsUnfrozen();
			}
		});
        
        _setSelectedTipIndexCmd = new CATActionCommandT<Integer>(this, 
        	"SetSelectedTipIndex", new IActionT<Integer>()
		{
			@Override
			public void Invoke(Integer value) 
			{
				SetSelectedTipIndexImpl(value);
			}
		}, CommandLogger);

        // StoredTips wraps _storedTips, and the tip readers refill _storedTips in place rather
        // than replacing it.
        _storedTips = new ObservableCollection<StoredTip>();
        StoredTips = new ReadOnlyObservableCollection<StoredTip>(_storedTips);

        _setStoredTipsCmd = new CATActionCommandT<ArrayList<StoredTip>>(this, "SetStoredTips", new IActionT<ArrayList<StoredTip>>()
		{
			@Override
			public void Invoke(ArrayList<StoredTip> value) 
			{
				SetStoredTipsImpl(value);
			}
		}, CommandLogger);

		_setAutoPowerOffDisabledCmd = new CATActionCommandT<Boolean>(this,
				"SetAutoPowerOffDisabled", new IActionT<Boolean>()
				{
					@Override
					public void Invoke(Boolean value)
					{
						SetAutoPowerOffDisabledImpl(value);
					}
				}, CommandLogger);

		_setBluetoothEnabledCmd = new CATActionCommandT<Boolean>(this,
				"SetBluetoothEnabled", new IActionT<Boolean>()
				{
					@Override
					public void Invoke(Boolean value)
					{
						SetBluetoothEnabledImpl(value);
					}
				}, CommandLogger);

        // Reference mode takes priority over watts mode, which takes priority over dBm; for
        // example, a host reporting both reference and watts mode starts in dB.
        if (device.getIsInRefMode())
        {
            _units.setValue( PowerUnits.dB);
        } else if (_pckDevice.getIsInWattsMode())
        {
            _units.setValue(PowerUnits.mW);
        } else
        {
            _units.setValue(PowerUnits.dBm);
        }
        
        // _setUnits is inherited and is replaced here so that unit changes reach this class's
        // SetUnitsImpl.
        _setUnits = new CATActionCommandT<PowerUnits>(this, "SetUnits", new IActionT<PowerUnits>() {

			@Override
			public void Invoke(PowerUnits units) 
			{
				SetUnitsImpl(units);
			}
        	
        }, CommandLogger);

        // The tip read is a host query, so it runs on the thread pool instead of blocking
        // construction; getTipsInitialized reports when it has succeeded.
        ThreadPool.submit(new Runnable() 
        {
            @Override
        	public void run()
            {
                 BeginInitializeTips();
            }
        });
    }

    /**
     * Handles PropertyChanged events from the device.
     * 
     * @param sender
     *            The device.
     * @param e
     *            The PropertyChangedEventArgs associated with this event.
     */
    @Override
	protected void device_PropertyChanged(
        Object sender, 
        PropertyChangedEventArgs e)
    {
        // A change to either mode flag recomputes units with the same priority order as the
        // constructor; any other property name is ignored.
        if (e.getPropertyName().equals("IsInRefMode")
            || e.getPropertyName().equals("IsInWattsMode"))
        {
            if (_device.getIsInRefMode())
            {
                _units.setValue(PowerUnits.dB);
            } else if (_pckDevice.getIsInWattsMode())
            {
                _units.setValue(PowerUnits.mW);
            } else
            {
                _units.setValue(PowerUnits.dBm);
            }
        } else if (e.getPropertyName().equals("IsAutoPowerOffDisabled"))
        {
        	// Not Used.
        } else if (e.getPropertyName().equals("IsBluetoothEnabled"))
        {
        	// Not Used.
        }
    }

    private void device_ReadingsFrozen(IReadingValues readings)
    {
        _isDeviceFrozen = true;

        super.setAreReadingsFrozen(_isDeviceFrozen);
    }

    private void device_ReadingsUnfrozen()
    {
        _isDeviceFrozen = false;

        super.setAreReadingsFrozen(_isDeviceFrozen);
    }

    @Override
	protected void StartReadingsImpl()
    {
        // Sets the base can-execute values so that start is off and stop is on while polling runs;
        // StopReadingsImpl reverses both.
        _readingsTimer.Start();
        _startReadings.getCanExecuteStrategy().setBaseValue(false);
        _stopReadings.getCanExecuteStrategy().setBaseValue(true);

        _isPollingStopped = false;

        super.setAreReadingsFrozen(_isDeviceFrozen);
    }

    @Override
	protected void StopReadingsImpl()
    {
        _readingsTimer.Stop();
        _startReadings.getCanExecuteStrategy().setBaseValue(true);
        _stopReadings.getCanExecuteStrategy().setBaseValue(false);

        _isPollingStopped = true;

        super.setAreReadingsFrozen(_isDeviceFrozen);
    }

    @Override
	protected void InitializeImpl()
    {
        super.InitializeImpl();
    }

    @Override
    public String getDisplayName()
    {
        // The name is built only while the cached name is null or empty; it is then stored without
        // notification, so later calls just return it.
        if (_displayName.getValue() == null || _displayName.getValue().isEmpty())
        {
            String displayName = "PowerChek\u2011";
            Ref<PowerChekProductInfo> productInfo = new Ref<PowerChekProductInfo>();

            if (_pckDevice.GetProductInfo(productInfo))
            {
                // A product number of 42 gives "PowerChek‑0042", using the non-breaking hyphen
                // from the prefix; a failed product-info query gives "PowerChek‑NA".
                displayName += String.format("%04d",  productInfo.item.getProductNumber());
            } else
            {
                displayName += "NA";
            }

            // The short name gets the same text as the display name.
            _shortName  = displayName;

            _displayName.SetValueWithoutNotify(displayName);
        }
        return _displayName.getValue();
    }

    @Override
    public int getSelectedTipIndex()
    {
        // Read directly from the host on each call, not cached.
        return _pckDevice.getSelectedTipIndex();
    }

    @Override
    public ICATCommandT<Integer> getSetSelectedTipIndex()
    {
        return _setSelectedTipIndexCmd;
    }

    /**
     * Reads the stored tips from the device, once.
     */
    @Override
    public void BeginInitializeTips()
    {
        // Because _tipInitBegun is set before the read, only the first call reads. If that read
        // fails, later calls return without retrying and getTipsInitialized stays false.
        if (!_tipsInitialized && !_tipInitBegun)
        {
            _tipInitBegun = true;

            Ref<ArrayList<StoredTip>> tips = new Ref<ArrayList<StoredTip>>();

            if (_pckDevice.GetStoredTips(tips))
            {
                // Cleared first so that the collection holds exactly the tips the device returned.
                _storedTips.clear();

                Logger.Info("Listing tips");

                for (StoredTip tip : tips.item)
                {
                    Logger.Info("Found tip " + tip.getName() + ": " + tip.getOffset());
                    _storedTips.add(tip);
                }

                setTipsInitialized(true);
            }
        }
    }

    /**
     * Sets whether tips are initialized.
     * 
     * @param value
     *            True if tips are initialized, else False.
     */
    private void setTipsInitialized(boolean value)
    {
        if (_tipsInitialized != value)
        {
            _tipsInitialized = value;
            NotifyPropertyChanged("TipsInitialized");
        }
    }

    /**
     * gets whether tips are initialized.
     */
    @Override
    public boolean getTipsInitialized()
    {
        return _tipsInitialized;
    }

    /**
     * Sets the Stored Tips collection for the currently connected PowerChek
     * device.
     * 
     * @param value
     */
    private void setStoredTips(
        ReadOnlyObservableCollection<StoredTip> value)
    {
        StoredTips = value;
    }

    /**
     * Gets the Stored Tips collection for the currently connected PowerChek
     * device.
     */
    @Override
    public ReadOnlyObservableCollection<StoredTip> getStoredTips()
    {
        return StoredTips;
    }

    @Override
    public ICATCommandT<ArrayList<StoredTip>> getSetStoredTips()
    {
        return _setStoredTipsCmd;
    }

    @Override
    public int getStoredTipCapacity()
    {
        // A fixed count that is not queried from the device.
        return 10;
    }

    @Override
    public String getLabel()
    {
        return _pckDevice.getLabel();
    }

    private void SetSelectedTipIndexImpl(int tipIndex)
    {
        _pckDevice.setSelectedTipIndex(tipIndex);
    }

    private void SetStoredTipsImpl(ArrayList<StoredTip> storedTips)
    {
        // success is reset to false before each host call, so a true left over from an earlier
        // call cannot be taken as this call's result.
        Ref<Boolean> success = new Ref<Boolean>(false);
        // All tips on the device are removed first, so the list passed in replaces them instead of
        // adding to them; the delete outcome is only logged.
        boolean responded = _pckDevice.DeleteTips(success);

        Logger.Info("DeleteTips: responded - {0}, success - {1}", responded, success.item);

        for (StoredTip tip : storedTips)
        {
            success.item = false;
            responded = _pckDevice.AddTip(tip, success);

            Logger.Info("AddTip: {0}: {1}, " + "responded - {2}, success - {3}",
                tip.getName(), tip.getOffset(), responded, success.item);

            // Retry once after a pause if the device did not accept the tip.
            if (!success.item)
            {
                Utils.sleep(1600);
                success.item = false;
                responded = _pckDevice.AddTip(tip, success);

                Logger.Info("AddTip: {0}: {1}, " + "responded - {2}, success - {3}", 
                    tip.getName(), tip.getOffset(), responded, success.item);
            }
        }

        // Waits 1.6 seconds, then refills the collection from what the device actually holds, so a
        // tip that failed both attempts will be missing. If the read fails, the collection keeps
        // its previous contents.
        Utils.sleep(1600);

        Ref<ArrayList<StoredTip>> tips = new Ref<ArrayList<StoredTip>>();

        if (_pckDevice.GetStoredTips(tips))
        {
            _storedTips.clear();

            Logger.Info("Listing tips");

            for (StoredTip tip : tips.item)
            {
                Logger.Info("Found tip " + tip.getName() + ": " + tip.getOffset());
                _storedTips.add(tip);
            }
        }
    }

    @Override
	protected void SetUnitsImpl(PowerUnits units)
    {
        // Maps units to the host codes as written (dBm 1, dB 0, mW 2), and any other value sends
        // nothing. _units is not set here; it changes in device_PropertyChanged when the host
        // reports a mode change.
        switch (units)
        {
        case dBm:
            _pckDevice.SetPowerUnits(1);
            break;

        case dB:
            _pckDevice.SetPowerUnits(0);
            break;

        case mW:
            _pckDevice.SetPowerUnits(2);
            break;

        default:
            break;
        }
    }

    @Override
    public boolean getIsThresholdSupported()
    {
        // Threshold support is reported as absent for every PowerChek.
        return false;
    }

	@Override
	public ICATCommandT<Boolean> getSetAutoPowerOffDisabled() {
		return _setAutoPowerOffDisabledCmd;
	}

	private void SetAutoPowerOffDisabledImpl(Boolean autoPowerOffDisabled) {
		// Both setters pass the value straight to the host with no local caching, and
		// device_PropertyChanged takes no action on the host's matching property changes.
		_pckDevice.SetAutoPowerOffDisabled(autoPowerOffDisabled);
	}

	@Override
	public ICATCommandT<Boolean> getSetBluetoothEnabled() {
		return _setBluetoothEnabledCmd;
	}

	private void SetBluetoothEnabledImpl(Boolean bluetoothEnabled) {
		_pckDevice.SetBluetoothEnabled(bluetoothEnabled);
	}
}
