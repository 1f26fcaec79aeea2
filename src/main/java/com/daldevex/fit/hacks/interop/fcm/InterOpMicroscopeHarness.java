/*
 * Bridges an MPC selector to broadcast intents. A receiver registered for the microscope intent
 * filter answers get requests with profiles, calibrations and capture or inspection permissions.
 * It applies set requests by matching the received parcel, by name, to a framework object.
 * Outgoing broadcasts follow SelectedProfile and SelectedCalibration changes, but that listener is
 * attached only while a microscope is selected. selectedItemCallback makes that decision and runs
 * at construction; the handler built with the SelectedMicroscope name is the other route to it.
 * Null objects, or objects without a name, become the NULL parcel constants, so a profile or
 * calibration reply always carries a value.
 */
package com.daldevex.fit.hacks.interop.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.daldevex.fit.dotnet.EventResetMode;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.application.inspection.IMicroscopePresenter;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.hacks.interop.Intents;
import com.daldevex.fit.hacks.interop.structs.Profile;

import java.util.ArrayList;

/**
 * Interop harness for the MPC selector and its selected microscope.
 * This class handles callbacks from the framework and exposes
 * profiles, calibrations and capture/inspection permissions over broadcasts.
 *
 */
public class InterOpMicroscopeHarness extends InterOpObjectHarnessBase
{
    // State
    private IMPCSelector _manager;
    /**
     * The microscope seen at the last selectedItemCallback. Its nullness there tells whether the
     * property listener is currently attached.
     */
    private IMicroscope _microscope;
    private IMicroscopePresenter _presenter;

    // Custom Type Converters
    private final IConverter<InspectionProfile> _profileConverter;
    private final IConverter<Calibration> _calibrationConverter;

    // Callbacks
    private IPropertyChangedEventHandler _propertyChangedHandler;
    private MicroscopeBroadcastReceiver _funcReceiver;
    /**
     * Manual-reset handle created unsignaled; selectedItemCallback puts it back into the
     * unsignaled state on each selection change.
     */
    private EventWaitHandle _waitForInitialization = new EventWaitHandle(false, EventResetMode.ManualReset);


    public InterOpMicroscopeHarness(InterOpBroadcaster broadcaster,
                                    IMPCSelector mpcSelector,
                                    IMicroscopePresenter presenter)
    {
        super(broadcaster);
        assert mpcSelector != null;
        assert presenter != null;


        // Both converters read _manager only when convert runs, not when they are built. Each
        // returns null when no available profile or calibration has the received name.
        _profileConverter = new IConverter<InspectionProfile>() {
            @Override
            public InspectionProfile convert(Intent val) {
                Profile pro = (Profile) Converters.CONVERTER_PARCELABLE.convert(val);
                for(InspectionProfile item : _manager.getAvailableProfiles()) {
                    // Matching is by name only; if two profiles share a name, the first in the
                    // selector's list is returned.
                    if(pro.Name.equals(item.Name)) return item;
                }

                return null;
            }
        };

        _calibrationConverter = new IConverter<Calibration>() {
            @Override
            public Calibration convert(Intent val) {
                com.daldevex.fit.hacks.interop.structs.Calibration cal =
                        (com.daldevex.fit.hacks.interop.structs.Calibration) Converters.CONVERTER_PARCELABLE.convert(val);
                for(Calibration item : _manager.getAvailableCalibrations()) {
                    if(cal.Name.equals(item.getName())) return item;
                }

                return null;
            }
        };

        _propertyChangedHandler = new IPropertyChangedEventHandler() {
            @Override
            public void Invoke(Object sender, PropertyChangedEventArgs e) {
                String propertyName = e.getPropertyName();
                // Only these two property names lead to a broadcast; any other change on the
                // selector is ignored by this handler.
                if(propertyName.equals("SelectedProfile")) {
                    Intent filter = new Intent(Intents.PROFILE_CHANGED_ACTION);
                    Profile val = Convert(_manager.getSelectedProfile());
                    filter.putExtra(Intents.VALUE, val);
                    _broadcaster.invoke(filter);
                } else if(propertyName.equals("SelectedCalibration")) {
                    Intent filter = new Intent(Intents.CALIBRATION_CHANGED_ACTION);
                    com.daldevex.fit.hacks.interop.structs.Calibration val = Convert(_manager.getSelectedCalibration());
                    filter.putExtra(Intents.VALUE, val);
                    _broadcaster.invoke(filter);
                }
            }
        };

        _funcReceiver = new MicroscopeBroadcastReceiver();
        _broadcaster.register(_funcReceiver,
                Intents.getIntentFilter(Intents.MICROSCOPE_INTENTS));

        _manager = mpcSelector;
        _presenter = presenter;
        _microscope = null;

        _selectedItemHandler = new ItemCallbackHandler("SelectedMicroscope");
        mpcSelector.PropertyChanged().AddHandler(_selectedItemHandler);

        // Pick up a microscope that is already selected on startup.
        selectedItemCallback();
    }

    public static com.daldevex.fit.hacks.interop.structs.Calibration Convert(Calibration calibration) {
        // Example: a calibration whose getName() returns null maps to the NULL constant, exactly
        // like a null calibration, rather than to a parcel holding a null name.
        if (calibration == null || calibration != null && calibration.getName() == null) {
            return com.daldevex.fit.hacks.interop.structs.Calibration.NULL;
        } else {
            return new com.daldevex.fit.hacks.interop.structs.Calibration(calibration.getName());
        }
    }

    public static Profile Convert(InspectionProfile profile) {
        // Same rule as for calibrations: a null profile or a null Name gives Profile.NULL.
        if(profile == null || profile != null && profile.Name == null) {
            return Profile.NULL;
        } else {
            return new Profile(profile.Name);
        }
    }

    /**
     * Capture needs a selected microscope with both FCMobile and digital video enabled. A null
     * microscope gives false without any call on it.
     */
    public static boolean CaptureAllowed(IMicroscope microscope) {
        boolean result = false;
        if(microscope != null) {
            result = true;
            result =  result && microscope.getIsFCMobileEnabled();
            result =  result && microscope.getIsDigitalVideoEnabled();
        }
        return result;
    }

    public static boolean InspectionAllowed(IMicroscope microscope) {
        boolean result = CaptureAllowed(microscope);
        // When CaptureAllowed is false, including for a null microscope, && skips
        // getIsPassFailEnabled, so the null is never dereferenced. Inspection therefore also needs
        // both capture flags.
        result = result && microscope.getIsPassFailEnabled();
        return result;
    }

    @Override
    protected void selectedItemCallback() {
        // A non-null previous microscope means the previous call added the listener, so it is
        // removed first. Pairing this removal with the add below keeps at most one registration of
        // the handler.
        if(_microscope != null) {
            _manager.PropertyChanged().RemoveHandler(_propertyChangedHandler);
        }

        _waitForInitialization.Reset();
        // A null selection leaves the listener detached until a microscope is selected again.
        _microscope = _manager.getSelectedItem();

        if(_microscope != null) {
            _manager.PropertyChanged().AddHandler(_propertyChangedHandler);
        }
    }


    private class MicroscopeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            IMicroscope microscope = _manager.getSelectedItem();

            // Every request, get or set, is dropped while nothing is selected, so no reply is
            // sent. The branches below can therefore pass a non-null microscope to the permission
            // checks.
            if(microscope == null) return;

            String action = intent.getAction();

            // An action that matches none of these branches gets no reply.
            if(action.equals(Intents.GET_CALIBRATIONS_ACTION)) {
                ArrayList<Parcelable> val = new ArrayList<>();
                // Each calibration is converted on its own, so nameless entries appear in the
                // reply as NULL entries instead of being skipped.
                for(Calibration item : _manager.getAvailableCalibrations()) {
                    val.add(Convert(item));
                }
                _invokeGetParcelableList(intent, val);
            } else if(action.equals(Intents.GET_PROFILES_ACTION)) {
                ArrayList<Parcelable> val = new ArrayList<>();
                for (InspectionProfile item : _manager.getAvailableProfiles()) {
                    val.add(Convert(item));
                }
                _invokeGetParcelableList(intent, val);
            } else if(action.equals(Intents.GET_CALIBRATION_ACTION)) {
                Calibration val = _manager.getSelectedCalibration();
                _invokeGet(intent, Convert(val));
            } else if(action.equals(Intents.GET_PROFILE_ACTION)) {
                InspectionProfile val = _manager.getSelectedProfile();
                _invokeGet(intent, Convert(val));
            } else if(action.equals(Intents.GET_ALLOWCAPTURE_ACTION)) {
                boolean val = CaptureAllowed(microscope);
                _invokeGet(intent, val);
            } else if(action.equals(Intents.GET_ALLOWINSPECTION_ACTION)) {
                boolean val = InspectionAllowed(microscope);
                _invokeGet(intent, val);
            } else if(action.equals(Intents.SET_PROFILE_ACTION)) {
                _invokeSet(intent, _profileConverter, new IActionT<InspectionProfile>()
                        {
                            @Override
                            public void Invoke(InspectionProfile profile) {
                                // A null here means the converter found no profile with the
                                // received name; the request is then ignored and the selection
                                // stays as it was.
                                if(profile != null) {
                                    _manager.getSetSelectedProfile().Execute(profile);
                                }
                            }
                        });
            }
            else if(action.equals(Intents.SET_CALIBRATION_ACTION)) {
                _invokeSet(intent, _calibrationConverter, new IActionT<Calibration>()
                        {
                            @Override
                            public void Invoke(Calibration calibration) {
                                // As with profiles, an unmatched calibration name leaves the
                                // current selection unchanged.
                                if(calibration != null) {
                                    _manager.getSetSelectedCalibration().Execute(calibration);
                                }
                            }
                        });
            }
        }
    }
}
