/*
 * Connects the microscope settings screen to a MicroscopeSetup model. The
 * find-defects-outside-zones check box is bound to a P5000i setting, and a two-button radio group
 * is kept in step with the capture button behaviour by hand. Bindings made in onStart are disposed
 * in onStop.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.widget.RadioGroup;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.fcmobile.application.settings.ButtonBehavior;
import com.daldevex.fit.fcmobile.application.setup.MicroscopeSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;

import java.util.ArrayList;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Show settings for microscope
 *
 */
@EFragment(R.layout.fragment_settings_app_microscope)
public class FragmentSettingsAppMicroscope extends UserControl {

    @ViewById
    RadioGroup captureButtonBehaviour;
    @ViewById
    ObservableCheckBox findDefectsOutsideZones;

    private MicroscopeSetup _microscopeModel;
    /**
     * Filled in onStart, then disposed and emptied in onStop so that restarts do not leave extra
     * bindings on the check box.
     */
    private ArrayList<IBinding> _bindings = new ArrayList<>();

    @Override
    public void onStop() {

        for (IBinding b : _bindings)
            b.Dispose();
        _bindings.clear();

        super.onStop();
    }

    @Override
    public void onStart() {
        _microscopeModel = (MicroscopeSetup) this.getModel();

        if (_microscopeModel != null) {
            _bindings.add(new Binding(_microscopeModel, "MicroscopeSettings.P5000i.FindDefectsOutsideZones", findDefectsOutsideZones, "IsChecked", null));

            // The group is set from the stored behaviour before its listener is attached, so this
            // initial check does not write back to the model. A value other than Test or Freeze
            // leaves no button checked.
            final ButtonBehavior setting = _microscopeModel.getMicroscopeSettings().getCaptureButtonBehavior();

            if (setting == ButtonBehavior.Test)
                captureButtonBehaviour.check(R.id.freezeAndTest);
            else if (setting == ButtonBehavior.Freeze)
                captureButtonBehaviour.check(R.id.freezeImage);

            captureButtonBehaviour.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Maps each button id back to its ButtonBehavior; any other id leaves the
                    // setting unchanged.
                    if (checkedId == R.id.freezeAndTest) {
                        _microscopeModel.getMicroscopeSettings().setCaptureButtonBehavior(ButtonBehavior.Test);
                    } else if (checkedId == R.id.freezeImage) {
                        _microscopeModel.getMicroscopeSettings().setCaptureButtonBehavior(ButtonBehavior.Freeze);
                    }
                }
            });
        }

        super.onStart();
    }
}
