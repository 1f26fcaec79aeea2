/*
 * Hosts a device on top of DolphinDeviceHost by creating device properties, each bound to a
 * SmartFiberMessageTypes message and the inherited _deviceInterface, and registering every one
 * with the base class in the constructor. Most Get methods read one of these properties with a
 * timeout, hand the value back through a Ref and return whether a value was obtained. The label
 * and full name are built once from the manufacturing date and product info and then cached in
 * fields. Turning Bluetooth on or off goes through a property, and that property's change event
 * copies the new value into a field that raises a property notification.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.ConnectionType;
import com.daldevex.fit.devices.DeviceEvent;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.DeviceProperty;
import com.daldevex.fit.devices.HardwareID;
import com.daldevex.fit.devices.ReadOnlyDeviceProperty;
import com.daldevex.fit.devices.bluetooth.BluetoothID;
import com.daldevex.fit.devices.bluetooth.BluetoothStatus;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.usbpowermeter.OPMMessageUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TantorDeviceHost extends DolphinDeviceHost {

    public static final BluetoothID BLUETOOTH_ID = new BluetoothID(0x240704);
    /**
     * BLUETOOTH_IDS is a set holding only BLUETOOTH_ID.
     */
    public static final Set<BluetoothID> BLUETOOTH_IDS = new HashSet<BluetoothID>(Arrays.asList(BLUETOOTH_ID));

    /**
     * Returns the cached field written by setIsBluetoothEnabled, not a fresh device read; it stays
     * false until _isBluetoothEnabledProp first raises a change.
     */
    public boolean getIsBluetoothEnabled() {
        return _isBluetoothEnabled;
    }

    /**
     * Only requests the change through the property; _isBluetoothEnabled and the
     * IsBluetoothEnabled notification are updated only when the property raises PropertyChanged
     * and isBluetoothEnabled_PropertyChanged runs.
     */
    public void SetBluetoothEnabled(boolean value) {
        _isBluetoothEnabledProp.RequestSetValue(value);
    }

    public static final HardwareID HARDWARE_ID = new HardwareID(0x158E, 0x2002);
    private static final ILogger TraceLogger = FCMLog.getLogger("TantorDeviceHost.Trace");
    private static final ILogger Logger = FCMLog.getLogger("TantorDeviceHost");
    private DeviceEvent<Boolean> _buttonPressEvent;
    private String _fullName;
    private boolean _isAutoPowerOffDisabled;
    private boolean _isBluetoothEnabled;
    private String _label;
    /**
     * Members
     */
    private ReadOnlyDeviceProperty<BluetoothStatus> _bluetoothStatusProp;
    private ReadOnlyDeviceProperty<TantorProductInfo> _tantorProductInfo;
    private ReadOnlyDeviceProperty<Calendar> _manufacturingDate;
    private ReadOnlyDeviceProperty<String> _tantorBTName;
    private DeviceProperty<TantorBTModuleInfo> _bluetoothModuleInfoProp;
    private DeviceProperty<Boolean> _isBluetoothEnabledProp;
    protected DeviceProperty<String> _ProfileName;
    /**
     * Ctor
     *
     * @param deviceInterface device interface to be used within the class
     */
    public TantorDeviceHost(TantorDevInterface deviceInterface) {


        super(deviceInterface);

        // Each property gets its value type, member name, message type and the inherited
        // _deviceInterface, and is registered with the base class right after creation;
        // ProductInfo, ManufacturingDate and BluetoothName also receive an initial value and a
        // null extra argument.
        _bluetoothStatusProp = new ReadOnlyDeviceProperty<BluetoothStatus>(BluetoothStatus.class, "BluetoothStatus", SmartFiberMessageTypes.BluetoothStatus, _deviceInterface);
        super.RegisterMember(_bluetoothStatusProp);

        _tantorProductInfo = new ReadOnlyDeviceProperty<TantorProductInfo>(TantorProductInfo.class, "ProductInfo", SmartFiberMessageTypes.ProductInfo, _deviceInterface, new TantorProductInfo(0, 0), null);
        super.RegisterMember(_tantorProductInfo);

        _manufacturingDate = new ReadOnlyDeviceProperty<Calendar>(Calendar.class, "ManufacturingDate", SmartFiberMessageTypes.ManufacturingDate, _deviceInterface, Calendar.getInstance(), null);
        super.RegisterMember(_manufacturingDate);

        _tantorBTName = new ReadOnlyDeviceProperty<String>(String.class, "BluetoothName", SmartFiberMessageTypes.BluetoothName, _deviceInterface, new String(), null);
        super.RegisterMember(_tantorBTName);

        _bluetoothModuleInfoProp = new DeviceProperty<TantorBTModuleInfo>(TantorBTModuleInfo.class, "BTModuleInfo", SmartFiberMessageTypes.BTModuleInfo, _deviceInterface);
        super.RegisterMember(_bluetoothModuleInfoProp);

        _isBluetoothEnabledProp = new DeviceProperty<Boolean>(Boolean.class, "SetBluetoothEnabled", SmartFiberMessageTypes.SetBluetoothEnabled, _deviceInterface);
        super.RegisterMember(_isBluetoothEnabledProp);

        // Copies every change of the property into _isBluetoothEnabled; the sender passed on is
        // the anonymous handler object, which isBluetoothEnabled_PropertyChanged does not use.
        _isBluetoothEnabledProp.PropertyChanged().AddHandler(new IPropertyChangedEventHandler() {
            public void Invoke(Object sender, PropertyChangedEventArgs e) {
                isBluetoothEnabled_PropertyChanged(this, e);
            }
        });

        // ProfileName is the only property here given the inherited _abortAllWaitingHandle as an
        // extra argument.
        _ProfileName = new DeviceProperty<String>(String.class, "ProfileName", SmartFiberMessageTypes.ProfileName,
                _deviceInterface, _abortAllWaitingHandle);
        super.RegisterMember(_ProfileName);

        Ref<String> btname = new Ref<String>();

        GetBluetoothName(btname);
        // Trace and connection-type handlers are attached only when Utils.as yields a non-null
        // TantorDevInterface from the inherited interface.
        TantorDevInterface tantorDevInt = Utils.as(_deviceInterface, TantorDevInterface.class);
        if (tantorDevInt != null) {
            tantorDevInt.TraceSendMessages().AddHandler(new IEventHandlerT<DeviceMessageEventArgs>() {
                public void Invoke(Object sender, DeviceMessageEventArgs e) {
                    tantorDevInt_TraceSendMessages(sender, e);
                }
            });

            tantorDevInt.TraceReceivedMessages().AddHandler(new IEventHandlerT<DeviceMessageEventArgs>() {
                public void Invoke(Object sender, DeviceMessageEventArgs e) {
                    tantorDevInt_TraceReceivedMessages(sender, e);
                }
            });

            // When we switch between tantor and dolphin, set _isUnlocked to false
            tantorDevInt.ConnectionTypeChanged().AddHandler(new IEventHandlerT<EventArgsT<ConnectionType>>() {
                public void Invoke(Object sender, EventArgsT<ConnectionType> e) {
                    tantorDevInt_ConnectionTypeChanged(sender, e);
                }
            });
        }
    }

    private void isBluetoothEnabled_PropertyChanged(Object sender, PropertyChangedEventArgs args) {
        // The cast assumes the property raises PropertyChangedEventArgsT<Boolean>; other argument
        // types throw ClassCastException, and a null new value throws NullPointerException when
        // unboxed for setIsBluetoothEnabled.
        PropertyChangedEventArgsT<Boolean> argsT = (PropertyChangedEventArgsT<Boolean>) args;
        setIsBluetoothEnabled(argsT.getNewValue());
    }

    //region Private Methods

    private void tantorDevInt_ConnectionTypeChanged(Object sender, EventArgsT<ConnectionType> e) {
        Logger.Debug("tantorDevInt_ConnectionTypeChanged: _isUnlocked = false");
        // Runs on every connection type change, whatever new type e carries.
        _isUnlocked = false;
    }

    // Traces raw messages sent to the device
    private void tantorDevInt_TraceSendMessages(Object sender, DeviceMessageEventArgs e) {
        // The debug check avoids hex-encoding every message when tracing is off.
        if (TraceLogger.getIsDebugEnabled()) {
            TraceLogger.Debug("Send:    " + OPMMessageUtils.byteArrayToHexString(e.getMessage().getData()));
        }
    }

    // Traces raw messages received from the device
    private void tantorDevInt_TraceReceivedMessages(Object sender, DeviceMessageEventArgs e) {
        if (TraceLogger.getIsDebugEnabled()) {
            TraceLogger.Debug("Receive: " + OPMMessageUtils.byteArrayToHexString(e.getMessage().getData()));
        }
    }
    //endregion


    //region OPM Overrides
    public String getDeviceName() {
        // Reads the name from the device only once, with a timeout of 2000; the result flag is not
        // checked, so getValue is returned whether or not that read succeeded.
        if (!_tantorBTName.getValueInitialized()) {
            Ref<String> name = new Ref<String>();
            _tantorBTName.GetValue(2000, name);
        }
        return _tantorBTName.getValue();
    }

    public String getFullName() {
        // Built once from getLabel and cached, so a label of "NA" gives "Tantor-NA" for the life
        // of this object.
        if (_fullName == null) {
            _fullName = "Tantor-" + getLabel();
        }

        return _fullName;
    }

    public String getLabel() {
        Ref<TantorProductInfo> productInfo;
        Ref<Calendar> mfgDate;
        StringBuilder sb;
        char monthChar;
        // The label is computed once; because _label is stored even when it is "NA", a failed read
        // is not repeated on later calls.
        if (_label == null) {
            sb = new StringBuilder();

            productInfo = new Ref<TantorProductInfo>();
            mfgDate = new Ref<Calendar>();

            // The manufacturing date is read first with a timeout of 1000; product info is read
            // only if that succeeds, because && short-circuits.
            if (GetManufacturingDate(mfgDate) && GetProductInfo(productInfo)) {
                monthChar = (char) ((mfgDate.item.get(Calendar.MONTH) - 1) + 'A');

                // The manufacturing date is written as MonthDateYear,
                // where Month is 'A' (January) to 'L' (December)
                sb.append(String.format(Locale.US, "%c%02d%02d", monthChar, mfgDate.item.get(Calendar.DATE), mfgDate.item.get(Calendar.YEAR)));

                // Product code and number are zero-padded to four digits, so code 12 and number
                // 345 give "-0012-0345"; values above 9999 print in full.
                sb.append(String.format("-%04d-%04d", productInfo.item.getProductCode(), productInfo.item.getProductNumber()));
            } else {
                sb.append("NA");
            }

            _label = sb.toString();
        }

        return _label;
    }
    //endregion


    //region public methods

    public boolean GetBluetoothStatus(Ref<BluetoothStatus> status) {
        // Blocks for up to a timeout of 2000 waiting for the property; the return value tells
        // whether a value was obtained.
        return _bluetoothStatusProp.GetValue(2000, status);
    }

    public boolean GetIsBluetoothEnabled(Ref<BluetoothStatus> status) {
        return _bluetoothStatusProp.GetValue(2000, status);
    }

    /**
     * get manufacturing date
     *
     * @param date receives the manufacturing date
     * @return true if the value was read
     */
    public boolean GetManufacturingDate(Ref<Calendar> date) {
        return _manufacturingDate.GetValue(1000, date);
    }

    /**
     * get bluetooth name
     *
     * @param btname receives the bluetooth name
     * @return always true
     */
    public boolean GetBluetoothName(Ref<String> btname) {
        // Fills the Ref with a fixed name without contacting the device, so the result never
        // depends on the connection.
        btname.item = "P5000i_B0014-0000";
        return true;
    }

    /**
     * @param info receives the product info
     * @return true if the value was read
     */
    public boolean GetProductInfo(Ref<TantorProductInfo> info) {
        return _tantorProductInfo.GetValue(2000, info);
    }

    /**
     * @param moduleInfo receives the bluetooth module info
     * @return true if the value was read
     */
    public boolean GetBTModuleInfo(Ref<TantorBTModuleInfo> moduleInfo) {
        return _bluetoothModuleInfoProp.GetValue(2000, moduleInfo);
    }

    /**
     * @param value
     */
    protected void setIsBluetoothEnabled(boolean value) {
        // Notifies only on an actual change, so repeated events carrying the same value raise
        // nothing; the notification name is IsBluetoothEnabled, not the property's
        // SetBluetoothEnabled member name.
        if (_isBluetoothEnabled != value) {
            _isBluetoothEnabled = value;
            NotifyPropertyChanged("IsBluetoothEnabled");
        }
    }
    //endregion
}
