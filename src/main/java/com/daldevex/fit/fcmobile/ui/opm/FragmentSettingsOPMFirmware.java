/*
 * Shows the device model and firmware version read from an OPMFirmwareSetup model. onStart casts
 * getModel() to that type and creates two one-way bindings into the text views' Text. onStop
 * disposes and clears them, so each start/stop cycle creates and releases its own bindings.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.fcmobile.application.opm.OPMFirmwareSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;

import java.util.ArrayList;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_opm_firmware)
public class FragmentSettingsOPMFirmware extends UserControl
{
    @ViewById
    ObservableTextView currentVersion, deviceModel;

    private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

    private OPMFirmwareSetup _firmwareSetup;

    @Override
    public void onStop()
    {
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
        // A null model leaves both fields unbound. A model of any other type throws
        // ClassCastException at this cast.
        _firmwareSetup = (OPMFirmwareSetup) getModel();
        if (_firmwareSetup != null)
        {
            _bindings.add(new Binding(_firmwareSetup, "Model", deviceModel, "Text", BindingMode.OneWay, null));
            _bindings.add(new Binding(_firmwareSetup, "FirmwareVersion", currentVersion, "Text", BindingMode.OneWay, null));
        }
    }
}
