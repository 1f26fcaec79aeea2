/*
 * Binds an orientation settings model and the application's window manager to a system-rotation
 * checkbox, a current-orientation label and lock and unlock buttons. onStart creates the bindings
 * only when a model is present, and onStop disposes them. While the system setting is checked,
 * both buttons are disabled. Lock is visible only while unlocked and unlock only while locked, so
 * one of them shows at a time. Lock stores the window manager's current orientation as the
 * preferred one; unlock stores Auto.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.applications.binding.converters.InverseBooleanConverter;
import com.daldevex.fit.fcmobile.application.setup.OrientationSetup;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.IApplication;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.fcmobile.ui.settings.ScreenOrientation;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_app_rotation)
public class FragmentSettingsAppRotation extends UserControl
{
    private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

    @ViewById
    ObservableCheckBox useSystemRotation;

    @ViewById
    ObservableTextView currentRotation;

    @ViewById
    ObservableButton unlockOrientation;

    @ViewById
    ObservableButton lockOrientation;

    /**
     * Taken from the application in onStart; it supplies both the displayed orientation and the
     * orientation stored on lock.
     */
    private FCWindowManager _windowManager;

    private OrientationSetup _orientationModel;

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
        _orientationModel = (OrientationSetup)getModel();
        _windowManager = ((IApplication)getActivity().getApplication()).getWindowManager();

        if (_orientationModel != null)
        {
            // The label shows the window manager's CurrentOrientation, one way only.
            _bindings.add(new Binding(_windowManager,
                    "CurrentOrientation",
                    currentRotation,
                    "Text",
                    BindingMode.OneWay,
                    null));
            // TwoWay, so ticking the checkbox writes UseSystemSetting back to the model.
            _bindings.add(new Binding(_orientationModel,
                    "UseSystemSetting",
                    useSystemRotation,
                    "IsChecked",
                    BindingMode.TwoWay,
                    null));

            // The inverse converter disables both buttons while the system setting is in use.
            _bindings.add(new Binding(_orientationModel,
                    "UseSystemSetting",
                    lockOrientation,
                    "IsEnabled",
                    BindingMode.OneWay,
                    new InverseBooleanConverter()));
            _bindings.add(new Binding(_orientationModel,
                    "UseSystemSetting",
                    unlockOrientation,
                    "IsEnabled",
                    BindingMode.OneWay,
                    new InverseBooleanConverter()));

            _bindings.add(new Binding(_orientationModel,
                    "IsOrientationLocked",
                    lockOrientation,
                    "IsVisible",
                    BindingMode.OneWay,
                    new InverseBooleanConverter()));
            _bindings.add(new Binding(_orientationModel,
                    "IsOrientationLocked",
                    unlockOrientation,
                    "IsVisible",
                    BindingMode.OneWay,
                    null));
        }
        super.onStart();
    }

    @Click
    public void lockOrientation()
    {
        // Relies on onStart having set both the model and the window manager.
        _orientationModel.setPreferredOrientation(_windowManager.getOrientation());
    }

    @Click
    public void unlockOrientation()
    {
        _orientationModel.setPreferredOrientation(ScreenOrientation.Auto);
    }
}
