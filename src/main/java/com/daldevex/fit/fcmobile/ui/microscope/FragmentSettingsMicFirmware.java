/*
 * Shows the microscope's firmware details from a MicFirmwareSetup model: current and latest
 * versions, model and serial number. It also shows two update buttons whose visibility and enabled
 * state follow the model's flags. Bindings are created in onStart and disposed in onStop, and a
 * click on the update button runs the model's UpdateFirmware command.
 */
package com.daldevex.fit.fcmobile.ui.microscope;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.applications.binding.converters.InverseBooleanConverter;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.inspection.MicFirmwareSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_microscope_firmware)
public class FragmentSettingsMicFirmware extends UserControl
{
    private final ILogger _logger = FCMLog.getLogger(this);
    /**
     * Filled in onStart and disposed and emptied in onStop, so each start begins with a fresh set
     * of bindings.
     */
    private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();
    private MicFirmwareSetup _firmwareSetup;
    @ViewById
    ObservableTextView currentVersion;
    @ViewById
    ObservableTextView latestAvailableVersion;
    @ViewById
    ObservableButton updateFirmware;
    @ViewById
    ObservableButton updateFirmwareNotSupported;
    @ViewById
    ObservableTextView deviceModel;
    @ViewById
    ObservableTextView serialNumber;

    public FragmentSettingsMicFirmware()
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
        _firmwareSetup = (MicFirmwareSetup)getModel();
        // A null model leaves every widget unbound, showing whatever the layout shows by default.
        if(_firmwareSetup != null)
        {
            // Shows the Version object as text through its toString, and converts back by parsing
            // the string into a new Version.
            _bindings.add(new Binding(_firmwareSetup, "CurrentFirmwareVersion", currentVersion, "Text",
                BindingMode.OneWay, new IConverter() {
                    @Override
                    public Object Convert(Object source) {
                        return ((Version)source).toString();
                    }
                    @Override
                    public Object ConvertBack(Object dest) {
                        return new Version((String)dest);
                    }
                }));
            _bindings.add(new Binding(_firmwareSetup, "LatestAvailableVersion", latestAvailableVersion, "Text",
                BindingMode.OneWay, new IConverter() {
                    @Override
                    public Object Convert(Object source) {
                        return ((Version)source).toString();
                    }
                    @Override
                    public Object ConvertBack(Object dest) {
                        return new Version((String)dest);
                    }
                }));
            // The real update button is shown only when an update is both available and supported.
            _bindings.add(new Binding(_firmwareSetup, "IsUpdateAvailableAndSupported", updateFirmware, "IsVisible",
                    BindingMode.OneWay, null));
            _bindings.add(new Binding(_firmwareSetup, "IsUpdateSupported", updateFirmware, "IsEnabled",
                    BindingMode.OneWay, null));
            // The not-supported button is shown when an update exists but cannot be installed, and
            // it is enabled only when IsUpdateSupported is false, because the inverse converter
            // flips that flag.
            _bindings.add(new Binding(_firmwareSetup, "IsUpdateAvailableAndNotSupported", updateFirmwareNotSupported, "IsVisible",
                    BindingMode.OneWay, null));
            _bindings.add(new Binding(_firmwareSetup, "IsUpdateSupported", updateFirmwareNotSupported, "IsEnabled",
                    BindingMode.OneWay, new InverseBooleanConverter()));
            _bindings.add(new Binding(_firmwareSetup, "Model", deviceModel, "Text",
                    BindingMode.OneWay, null));
            _bindings.add(new Binding(_firmwareSetup, "SerialNumber", serialNumber, "Text",
                    BindingMode.OneWay, null));
        }
    }

    @Click
    void updateFirmware()
    {
        // The update button is visible only when IsUpdateAvailableAndSupported is true, so this
        // click only happens in that state.
        _firmwareSetup.getUpdateFirmware().Execute();
    }
}
