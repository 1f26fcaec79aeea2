/*
 * Shows a microscope's license state from a MicLicensingSetup model: device model, serial number,
 * and an enabled or disabled indicator for each of the pass/fail, FCMobile and digital video
 * licenses. Each indicator pair is bound to one model flag, with the inverse converter on the
 * disabled half, so exactly one of the pair is visible. Each license section as a whole is shown
 * only when IsSCFMicroscope is true. A MultiBinding shows the activation row, and its button opens
 * an activation dialog holding the model. Bindings are created in onStart and disposed in onStop.
 */
package com.daldevex.fit.fcmobile.ui.microscope;

import android.app.DialogFragment;
import android.os.Bundle;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IMultiConverter;
import com.daldevex.fit.applications.binding.MultiBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.applications.binding.converters.InverseBooleanConverter;
import com.daldevex.fit.fcmobile.application.inspection.MicLicensingSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_microscope_licensing)
public class FragmentSettingsMicLicensing  extends UserControl
{
    private final ILogger _logger = FCMLog.getLogger(this);
    /**
     * Filled in onStart and disposed and emptied in onStop, so a restart does not bind the same
     * widgets twice.
     */
    private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();
    private MicLicensingSetup _licensingSetup;
    @ViewById
    ObservableTextView deviceModel;
    @ViewById
    ObservableTextView serialNumber;
    @ViewById
    ObservableLinearLayout passfail_license_enabled;
    @ViewById
    ObservableLinearLayout passfail_license_disabled;
    @ViewById
    ObservableLinearLayout fcmobile_license_enabled;
    @ViewById
    ObservableLinearLayout fcmobile_license_disabled;
    @ViewById
    ObservableLinearLayout activateLicenseBG;
    @ViewById
    ObservableButton activateLicense;

    @ViewById
    ObservableLinearLayout DigitalVideoSupportSetup;
    @ViewById
    ObservableLinearLayout digitalvideo_license_enabled;
    @ViewById
    ObservableLinearLayout digitalvideo_license_disabled;
    @ViewById
    ObservableLinearLayout FCMobileSupportSetup;
    @ViewById
    ObservableLinearLayout PassFailSupportSetup;

    public FragmentSettingsMicLicensing()
    {
        super();
    }

    @Override
    public void onStop()
    {
        _logger.Debug("onStop");
        for (IBinding binding : _bindings)
        {
            binding.Dispose();
        }
        _bindings.clear();
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        _logger.Debug("onStart");
        _licensingSetup = (MicLicensingSetup)getModel();
        // A null model leaves every indicator and the activation row unbound.
        if(_licensingSetup!=null)
        {
            _bindings.add(new Binding(_licensingSetup, "Model", deviceModel, "Text",
                    BindingMode.OneWay, null));
            _bindings.add(new Binding(_licensingSetup, "SerialNumber", serialNumber, "Text",
                    BindingMode.OneWay, null));
            // When IsPassFailEnabled is true, the enabled layout is visible and the disabled one
            // below is hidden, and the other way round.
            _bindings.add(new Binding(_licensingSetup, "IsPassFailEnabled", passfail_license_enabled, "IsVisible",
                    BindingMode.OneWay, null));
            // The same IsSCFMicroscope flag controls visibility of all three license sections.
            _bindings.add(new Binding(_licensingSetup, "IsSCFMicroscope", PassFailSupportSetup, "IsVisible",
                    BindingMode.OneWay, null));
            _bindings.add(new Binding(_licensingSetup, "IsPassFailEnabled", passfail_license_disabled, "IsVisible",
                    BindingMode.OneWay, new InverseBooleanConverter()));
            _bindings.add(new Binding(_licensingSetup, "IsFCMobileSettingsActivated", fcmobile_license_enabled, "IsVisible",
                    BindingMode.OneWay, null));
            _bindings.add(new Binding(_licensingSetup, "IsSCFMicroscope", FCMobileSupportSetup, "IsVisible",
                    BindingMode.OneWay, null));
            _bindings.add(new Binding(_licensingSetup, "IsFCMobileSettingsActivated", fcmobile_license_disabled, "IsVisible",
                    BindingMode.OneWay, new InverseBooleanConverter()));

            _bindings.add(new Binding(_licensingSetup, "IsDigitalVideoEnabled", digitalvideo_license_enabled, "IsVisible",
                    BindingMode.OneWay, null));
            _bindings.add(new Binding(_licensingSetup, "IsSCFMicroscope", DigitalVideoSupportSetup, "IsVisible",
                    BindingMode.OneWay, null));
            _bindings.add(new Binding(_licensingSetup, "IsDigitalVideoEnabled", digitalvideo_license_disabled, "IsVisible",
                    BindingMode.OneWay, new InverseBooleanConverter()));

            // The activation row is visible only when both sources are Booleans and both are
            // false. For example, false and false gives true; true and false gives false; a
            // missing or non-Boolean value gives false.
            MultiBinding m = new MultiBinding(activateLicenseBG, "IsVisible", new IMultiConverter() {
                @Override
                public Object Convert(Object[] args) {
                    if(args.length==2 && args[0] instanceof Boolean && args[1] instanceof  Boolean)
                        return !((Boolean)args[0]) && !((Boolean)args[1]);
                    else
                        return false;
                }
            });

            // Source order fixes the order of args in the converter: args[0] is
            // IsFCMobileSettingsActivated and args[1] is IsUpdateAvailable.
            m.AddSource(_licensingSetup, "IsFCMobileSettingsActivated");
            m.AddSource(_licensingSetup, "IsUpdateAvailable");
            // Unlike the single bindings, this one is bound explicitly after its sources are
            // added, then kept in the list so onStop disposes it too.
            m.Bind();
            _bindings.add(m);
        }
    }

    @Click
    void activateLicense()
    {
        // Passes the licensing model to the dialog as a serialized Dependencies object under
        // "DEPENDENCIES", shown with the Holo dialog theme.
        DialogSettingsActivateFCMobile dialog = new DialogSettingsActivateFCMobile();
        Bundle args = new Bundle();
        DialogSettingsActivateFCMobile.Dependencies dependencies = new DialogSettingsActivateFCMobile.Dependencies(_licensingSetup);
        args.putSerializable("DEPENDENCIES", dependencies);
        dialog.setArguments(args);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        dialog.show(getActivity().getFragmentManager(), "ACTIVATE_LICENSE_DIALOG");
    }

}
