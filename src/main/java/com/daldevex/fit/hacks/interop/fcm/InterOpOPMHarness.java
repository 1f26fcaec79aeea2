/*
 * Relays power-meter commands that arrive as broadcast intents to the currently selected OPM
 * device, and sends the results back through the shared InterOpBroadcaster. The constructor
 * registers an OPMBroadcastReceiver for the OPM intent filter. It also subscribes to the manager's
 * "SelectedOPM" property changes, which rerun selectedItemCallback to move the reading handler
 * onto the newly selected device. Each non-null reading the device reports is converted to a
 * Reading and broadcast as READING_RECEIVED_ACTION. That reading also sets a manual-reset wait
 * handle, and the receiver blocks on that handle before answering a command. The static Convert
 * overloads and _unitsConverter map device-side reading, type and unit values onto the interop
 * struct types.
 */
package com.daldevex.fit.hacks.interop.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventResetMode;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.application.opm.PowerUnits;
import com.daldevex.fit.hacks.interop.Intents;
import com.daldevex.fit.hacks.interop.structs.Reading;
import com.daldevex.fit.hacks.interop.structs.ReadingValueType;
import com.daldevex.fit.usbpowermeter.IReadingValues;

import java.util.ArrayList;

/**
 * The FCMobile side of telling the OPM portion of FCMobile to do something required by InterOp
 *
 */
public class InterOpOPMHarness extends InterOpObjectHarnessBase {
    private OPMBroadcastReceiver _funcReceiver;
    private IOPMDeviceManager _manager;
    private IOPMDevice _opm;
    /**
     * Starts unsignalled and is reset on every selection change, so the receiver waits until the
     * selected device has produced a reading. Being manual-reset, it stays signalled for all later
     * commands until the next reset.
     */
    private EventWaitHandle _waitForReading = new EventWaitHandle(false, EventResetMode.ManualReset);
    /**
     * Reads the interop PowerUnits constant from the VALUE extra and returns the device-side
     * constant with the same name. dBm is the preset result and is kept for any constant the three
     * cases do not match.
     */
    private final IConverter<PowerUnits> _unitsConverter = new IConverter<PowerUnits>() {
        public PowerUnits convert(Intent intent) {
            com.daldevex.fit.hacks.interop.structs.PowerUnits temp = (com.daldevex.fit.hacks.interop.structs.PowerUnits)intent.getSerializableExtra(Intents.VALUE);
            PowerUnits ret = PowerUnits.dBm;
            switch (temp) {
                case dB:
                    ret = PowerUnits.dB;
                    break;
                case dBm:
                    ret = PowerUnits.dBm;
                    break;
                case mW:
                    ret = PowerUnits.mW;
                    break;
            }
            return ret;
        }
    };
    /**
     * Runs when the subscribed device reports a reading. A null value is ignored entirely, so it
     * neither releases waiting receivers nor broadcasts anything.
     */
    private IEventHandlerT<EventArgsT<IReadingValues>> _readingReceivedHandler = new IEventHandlerT<EventArgsT<IReadingValues>>() {
        @Override
        public void Invoke(Object sender, EventArgsT<IReadingValues> e) {
            if (e.getValue() != null) {
                // Releases any receiver blocked in WaitOne; the handle then stays signalled until
                // selectedItemCallback resets it.
                _waitForReading.Set();
                Intent intent = new Intent(Intents.READING_RECEIVED_ACTION);
                intent.putExtra(Intents.VALUE, Convert(e.getValue()));
                _broadcaster.invoke(intent);
            }
        }
    };

    /**
     * The assert checks the manager only when Java assertions are enabled. The constructor ends by
     * calling selectedItemCallback once, so a device that is already selected gets the reading
     * handler immediately rather than at the next selection change.
     */
    public InterOpOPMHarness(InterOpBroadcaster broadcaster, IOPMDeviceManager manager) {
        // Setup the broadcast listener for OPM commands
        super(broadcaster);
        assert (manager != null);
        _funcReceiver = new OPMBroadcastReceiver();
        broadcaster.register(_funcReceiver, Intents.getIntentFilter(Intents.OPM_INTENTS));
        _manager = manager;
        _opm = null;

        // Handle the selected OPM changing by updating the reading received handler
        _selectedItemHandler = new ItemCallbackHandler("SelectedOPM");
        manager.PropertyChanged().AddHandler(_selectedItemHandler);
        selectedItemCallback();
    }

    /**
     * Detaches the handler from the previous device first, so a deselected device can no longer
     * broadcast readings or release the wait handle. The reset makes commands wait for a reading
     * from the new device. If the manager has no selection, _opm becomes null and no handler is
     * attached.
     */
    @Override
    protected void selectedItemCallback() {
        if (_opm != null) {
            _opm.ReadingReceived().RemoveHandler(_readingReceivedHandler);
        }

        _waitForReading.Reset();
        _opm = _manager.getSelectedItem();

        if (_opm != null) {
            _opm.ReadingReceived().AddHandler(_readingReceivedHandler);
        }
    }

    /**
     * Other fields are copied as they are, and the reading type is mapped by the enum overload.
     * The reference value comes from the aux info's "Reference" property when it is present. For
     * example, a reading whose aux info lacks "Reference" yields a Reading with reference 0.0.
     */
    public static Reading Convert(IReadingValues val) {
        double ref = 0.0;
        if (val.getAuxInfo().HasProperty("Reference")) {
            ref = val.getAuxInfo().GetDouble("Reference");
        }
        return new Reading(val.getReading(),
                val.getFrequency(),
                val.getWavelength(),
                ref,
                val.getIsAutoWavelength(),
                val.getIsRefMode(),
                val.getIsWattsMode(),
                Convert(val.getReadingType()));

    }

    /**
     * Maps each device-side constant to the interop constant with the same name; any other value
     * falls through to Unknown.
     */
    public static ReadingValueType Convert(com.daldevex.fit.usbpowermeter.ReadingValueType val) {
        ReadingValueType ret;
        switch (val) {
            case High:
                ret = ReadingValueType.High;
                break;
            case Invalid:
                ret = ReadingValueType.Invalid;
                break;
            case Low:
                ret = ReadingValueType.Low;
                break;
            case Unknown:
                ret = ReadingValueType.Unknown;
                break;
            case Valid:
                ret = ReadingValueType.Valid;
                break;
            default:
                ret = ReadingValueType.Unknown;
                break;
        }
        return ret;
    }

    /**
     * Looks up the selected device afresh for every intent. If none is selected, the intent is
     * dropped and no response is sent, so the requester gets no reply. Otherwise the receiver
     * blocks until a reading has arrived, then dispatches on the action. Get actions reply with
     * the converted value, and set actions apply the value before the base class sends an empty
     * acknowledgment. An action that matches no branch also gets no reply.
     */
    private class OPMBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            _opm = _manager.getSelectedItem();
            if (_opm != null) {
                _waitForReading.WaitOne(); // Only bother if there is a reading
                String action = intent.getAction();
                if (action.equals(Intents.GET_READING_ACTION)) {
                    _invokeGet(intent, Convert(_opm.getCurrentReadingValues()));
                }
                else if (action.equals(Intents.GET_WAVELENGTHS_ACTION)) {
                    // The wavelengths are boxed into an ArrayList<Integer> because the response is
                    // built with putIntegerArrayListExtra.
                    ArrayList<Integer> val = new ArrayList<>();
                    for (int wavelength : _opm.getStoredWavelengths()) {
                        val.add(wavelength);
                    }
                    _invokeGetIntegerList(intent, val);
                }
                else if (action.equals(Intents.GET_STOREDREADINGS_ACTION)) {
                    // Each stored reading goes through Convert, so the list holds parcelable
                    // Reading structs for putParcelableArrayListExtra.
                    ArrayList<Parcelable> val = new ArrayList<>();
                    for (IReadingValues values : _opm.getStoredReadings())
                        val.add(Convert(values));
                    _invokeGetParcelableList(intent, val);
                }
                else if (action.equals(Intents.SET_WAVELENGTH_ACTION)) {
                    // The integer converter reads the value from the request, and the action
                    // passes it to the device's wavelength command; the acknowledgment is sent
                    // only after that command returns.
                    _invokeSet(intent, Converters.CONVERTER_INTEGER, new IActionT<Integer>() {
                        @Override
                        public void Invoke(Integer val) {
                            _opm.getSetWavelength().Execute(val);
                        }
                    });
                }
                else if (action.equals(Intents.SET_UNITS_ACTION)) {
                    _invokeSet(intent, _unitsConverter, new IActionT<PowerUnits>() {
                        @Override
                        public void Invoke(PowerUnits val) {
                            _opm.getSetUnits().Execute(val);
                        }
                    });
                }
                else if (action.equals(Intents.SET_ISAUTO_ACTION)) {
                    _invokeSet(intent, Converters.CONVERTER_BOOLEAN, new IActionT<Boolean>() {
                        @Override
                        public void Invoke(Boolean val) {
                            _opm.getSetIsAutoWavelengthMode().Execute(val);
                        }
                    });
                }
                else if (action.equals(Intents.SET_ISFROZEN_ACTION)) {
                    _invokeSet(intent, Converters.CONVERTER_BOOLEAN, new IActionT<Boolean>() {
                        @Override
                        public void Invoke(Boolean val) {
                            _opm.getSetAreReadingsFrozen().Execute(val);
                        }
                    });
                }
                else if (action.equals(Intents.SET_REFERENCE_ACTION)) {
                    // No value extra is read here; the reference command runs, then the
                    // acknowledgment is sent.
                    _invokeSet(intent, new IAction() {
                        @Override
                        public void Invoke() {
                            _opm.getSetReference().Execute();
                        }
                    });
                }
                else if (action.equals(Intents.CLEAR_STOREDREADINGS_ACTION)) {
                    _invokeSet(intent, new IAction() {
                        @Override
                        public void Invoke() {
                            _opm.getClearStoredReadings().Execute();
                        }
                    });
                }
            }
        }
    }
}
