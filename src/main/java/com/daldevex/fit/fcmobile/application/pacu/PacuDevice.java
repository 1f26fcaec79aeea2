/*
 * Presents one Wi-Fi Pacu device host as an IPacuDevice. Label, serial number and hardware strings
 * are fetched from the host on first read and cached. Firmware, battery, auto-off and port values
 * are read from the host on each call, with null results replaced by fixed defaults. The host's
 * ConnectionType and BatteryLevel changes are re-raised, and a Label change re-runs the
 * display-name build, which appends parts of the label to "FBPP-WiFi".
 */
package com.daldevex.fit.fcmobile.application.pacu;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.INotificationService;
import com.daldevex.fit.smartclassfiber.AutoOffTime;
import com.daldevex.fit.smartclassfiber.BatteryChargeState;
import com.daldevex.fit.smartclassfiber.BatteryHealth;
import com.daldevex.fit.smartclassfiber.FirmwareResources;
import com.daldevex.fit.smartclassfiber.FirmwareResult;
import com.daldevex.fit.smartclassfiber.PacuDeviceHost;

import java.util.Date;

public class PacuDevice implements IPacuDevice
{
    /**
     * Used only by InitDisplayName, so the check-then-append of the display name cannot run twice
     * at once from the constructor and a Label event.
     */
    private Object _lock = new Object();
    private PacuDeviceHost _devHost;
    private INotificationService _notifications;

    // Properties
    private String _serialNo;
    /**
     * Like _serialNo, these fields cache host values, with null meaning not yet read; a host that
     * yields null is queried again on the next read.
     */
    private String _label;
    private String _hardwareVersion;
    private String _hardwareAssembly;
    private Date _manufacturingDate;
    private String _displayName;
    private String _shortName;


    public String getDeviceType()
    {
        return "FBPP-WiFi";
    }


    public PacuDevice(PacuDeviceHost devHost)
    {
        this._devHost = devHost;
        // Host events go to devHost_PropertyChanged, so a Label change that arrives after
        // construction re-runs the display-name build.
        _devHost.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs e) {
                devHost_PropertyChanged(sender,e);
            }
        });

        // The base name must be set before InitDisplayName, whose length check treats a name no
        // longer than "FBPP-WiFi" as not yet extended.
        _displayName = "FBPP-WiFi";
        InitDisplayName();
    }


    private String updateShortName()
    {
        String baseDisplayName = getDeviceType();
        // U+2011 is the non-breaking hyphen. The current device type has no underscore, so the
        // short name is "FBPP-WiFi".
        baseDisplayName = baseDisplayName.replace('_','\u2011');
        return (_shortName = baseDisplayName);
    }



    /// <summary>
    /// Notifies that a property has changed
    /// </summary>
    private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
    public IPropertyChangedEvent PropertyChanged() { return _propertyChanged; }
    /**
     * Raises this device's own PropertyChanged with this object as sender; devHost_PropertyChanged
     * uses it to forward host changes.
     */
    protected void NotifyPropertyChanged(String propertyName)
    {
        PropertyChangedEventArgs args = new PropertyChangedEventArgs(propertyName);
        _propertyChanged.Invoke(this, args);
    }





    private PacuDeviceHost getDevHost()
    {
        return _devHost;
    }


    @Override
    public String getDisplayName()
    {
        return _displayName;
    }

    public void setDisplayName(String value)
    {
        _displayName = value;
    }

    @Override
    public String getSerialNumber()
    {
        if(_serialNo == null)
        {
            Ref<String> ref = new Ref<>();
            _devHost.GetSerialNumber(ref);
            _serialNo = ref.item;
        }
        return _serialNo;
    }

    @Override
    public String getLabel()
    {
        if(_label == null)
        {
            Ref<String> ref = new Ref<>();
            _devHost.GetLabel(ref);
            _label = ref.item;
        }
        return _label;
    }

    @Override
    public String getShortName()
    {
        if(_shortName ==null)
            updateShortName();

        return _shortName;
    }

    @Override
    public String getUniqueID()
    {
        // Shares the _label cache with getLabel, so either method fills it for the other.
        if(_label == null)
        {
            Ref<String> ref = new Ref<>();
            _devHost.GetLabel(ref);
            _label = ref.item;
        }
        // For label "ABCDE12345XYZ9" this gives "FBPP-WiFi_ABCDE12345XYZ9". A null label becomes
        // the text "null" through string concatenation.
        return getDeviceType().replace("_","-") +  "_" + _label;
    }

    @Override
    public Version getFirmwareVersion()
    {
        Ref<Version> ver = new Ref<>();
        // The host reports success as a boolean; on failure a default Version is returned instead
        // of null.
        return _devHost.GetFirmwareVersion(ver) ? ver.item : new Version();
    }

    @Override
    public boolean getIsUnresponsive()
    {
        return _devHost.getIsUnresponsive();
    }


    /// <summary>
    /// Gets the device name
    /// </summary>
    @Override
    public String getName()
    {
        return _devHost.getName();
    }

    @Override
    public void Dispose()
    {
        // The notification id is the hash code of the serial number, which getSerialNumber may
        // fetch from the host at this point.
        if(_notifications != null)
            _notifications.cancelNotification(this.getSerialNumber().hashCode());
    }


    private void InitDisplayName()
    {      // Modify the display name
        // Once the name is longer than the base, the block below is skipped, so later Label
        // changes leave it as it is.
        synchronized(_lock)
        {
            // Initialized yet?
            if(_displayName.length() <= "FBPP-WiFi".length())
            {
                // Get the label
                Ref<String> label = new Ref<>();
                _devHost.GetLabel(label);

                if(label.item != null)
                {
                    // Append the first 5 and the last 4 characters of the label
                    int length = label.item.length();
                    // Labels of nine characters or fewer leave the name unchanged. Label
                    // "ABCDE12345XYZ9", of length 14, gives "FBPP-WiFi-ABCDE-XYZ9".
                    if(length > "FBPP-WiFi".length())
                    {
                        _displayName += "-" + label.item.substring(0,"FBPP".length()+1);
                        _displayName += "-" + label.item.substring(length-4,length);
                    }
                }
            }
        }
    }

    /**
     * Property names other than the three cases below are ignored and not re-raised by this
     * device.
     */
    private void  devHost_PropertyChanged(Object sender, PropertyChangedEventArgs e)
    {
        // Determine which property changed
        switch(e.getPropertyName())
        {
            case "Label":
                InitDisplayName();
                break;
            case "ConnectionType":
            case "BatteryLevel":
                NotifyPropertyChanged(e.getPropertyName());
                break;
        }
    }


    @Override
    public String getHardwareVersion()
    {
        if (_hardwareVersion == null)
        {
            Ref<String> ref = new Ref<>();
            _devHost.GetHardwareVersion(ref);
            _hardwareVersion = ref.item;
        }
        return _hardwareVersion;
    }

    @Override
    public String getHardwareAssembly()
    {
        if (_hardwareAssembly == null)
        {
            Ref<String> ref = new Ref<>();
            _devHost.GetHardwareAssembly(ref);
            _hardwareAssembly = ref.item;
        }
        return _hardwareAssembly;
    }

    @Override
    public ConnectionType getConnectionType()
    {
        // Always WIFI, without asking the host.
        return ConnectionType.WIFI;
    }


    @Override
    public Version getCurrentFirmwareVersion()
    {
        Ref<Version> ver = new Ref<>();
        return _devHost.GetFirmwareVersion(ver) ? ver.item : new Version();
    }


    @Override
    public Version getLatestFirmwareVersion()
    {
        // Returns null when no Pacu firmware resource is available, unlike
        // getCurrentFirmwareVersion, which falls back to a default Version.
        return (FirmwareResources.getPacu() != null ? FirmwareResources.getPacu().getVersion() : null);
    }


    @Override
    public FirmwareResult UpdateFirmware()
    {
        return _devHost.UpdateFirmware();
    }


    @Override
    public void Reset()
    {
        _devHost.Reset();
    }

    @Override
    public int getBatteryLevel()
    {
        return _devHost.getBatteryLevel();
    }


    @Override
    public double getBatteryLevelVolts()
    {
        return _devHost.getBatteryLevelVolts();
    }


    @Override
    public BatteryStatus getBatteryStatus()
    {
        // Error is the fallback. It stays when the health is null, NA or UnspecificFailure, or
        // when the charge state is null or not one of the three mapped states.
        BatteryStatus batteryStatus = BatteryStatus.Error;
        Ref<BatteryHealth> health = _devHost.getBatteryHealth();
        if(health.item != null) {
            // Determine the battery status
            switch(health.item)
            {
                case NA:
                case UnspecificFailure:
                    batteryStatus = BatteryStatus.Error;
                    break;

                case NoBatteryDetected:
                    batteryStatus = BatteryStatus.NoBattery;
                    break;

                // For any other health value the charge state decides, so Complete gives
                // ChargeComplete.
                default:
                    Ref<BatteryChargeState> chargeState = _devHost.getBatteryChargeState();
                    if(chargeState.item  != null)
                    {
                        switch(chargeState.item)
                        {
                            case Charging:
                                batteryStatus = BatteryStatus.Charging;
                                break;

                            case Discharging:
                                batteryStatus = BatteryStatus.Discharging;
                                break;

                            case Complete:
                                batteryStatus = BatteryStatus.ChargeComplete;
                                break;

                            default:
                                break;
                        }
                    }
                    break;
            }
        }
        return batteryStatus;
    }


    @Override
    public AutoOffTime getAutoOffOnBattery()
    {
        Ref<AutoOffTime> autoOffTime = _devHost.getAutoOffOnBattery();
        // A null host value is shown as Never; getAutoOffOnPower does the same.
        return (autoOffTime.item == null ? AutoOffTime.Never : autoOffTime.item);
    }

    @Override
    public void setAutoOffOnBattery(AutoOffTime value)
    {
        _devHost.setAutoOffOnBattery(value);
    }


    @Override
    public AutoOffTime getAutoOffOnPower()
    {
        Ref<AutoOffTime> autoOffTime = _devHost.getAutoOffOnPower();
        return (autoOffTime.item == null ? AutoOffTime.Never : autoOffTime.item);
    }

    @Override
    public void setAutoOffOnPower(AutoOffTime value)
    {
        _devHost.setAutoOffOnPower(value);
    }

    @Override
    public HardwareID[] getUsbStatus()
    {
        Ref<HardwareID[]> hids = _devHost.getUsbStatus();
        // A null result becomes two None entries, one for port A and one for port B.
        return (hids.item == null? new HardwareID[]{HardwareID.None,HardwareID.None} : hids.item);
    }

    @Override
    public HardwareID getPortAConnection()
    {
        return _devHost.getPortAConnection();
    }

    @Override
    public HardwareID getPortBConnection()
    {
        return _devHost.getPortBConnection();
    }
}
