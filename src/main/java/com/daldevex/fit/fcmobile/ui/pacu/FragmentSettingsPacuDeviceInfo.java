/*
 * Shows PACU device information by binding six properties of the model from getModel one way to
 * text views, each with no converter. onStart creates the bindings only when the model is non-null
 * and records each one in _bindings. onStop disposes all recorded bindings and clears the list
 * before calling the superclass, so each start and stop pair owns exactly one set of bindings.
 */
package com.daldevex.fit.fcmobile.ui.pacu;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.fcmobile.application.pacu.PacuDeviceInfoSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Display device information for a PACU device
 * 
 */
@EFragment(R.layout.fragment_settings_pacu_device_info)
public class FragmentSettingsPacuDeviceInfo extends UserControl
{
	// Member data
	private PacuDeviceInfoSetup _deviceInfoSetup;
	private final ILogger _logger = FCMLog.getLogger(this);

	// Observable controls
	@ViewById
	ObservableTextView serialNumber;

	@ViewById
	ObservableTextView deviceID;

	@ViewById
	ObservableTextView hardwareVersion;

	@ViewById
	ObservableTextView firmwareVersion;

	@ViewById
	ObservableTextView batteryLevelString;

	@ViewById
	ObservableTextView batteryStatusString;

	// Collection of bindings owned by this screen (for cleanup)
	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

	@Override
	public void onStop()
	{
		_logger.Debug("onStop");

		// Dispose of all bindings
		for (IBinding binding : _bindings)
		{
			binding.Dispose();
		}

		// Emptying the list after disposal means a later onStart builds a new set of six bindings
		// instead of adding them next to disposed ones.
		_bindings.clear();
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		_logger.Debug("onStart");

		// A null model leaves every text view unbound and showing whatever the layout gives it.
		_deviceInfoSetup = (PacuDeviceInfoSetup)getModel();

		if (_deviceInfoSetup != null)
		{
			// Model properties are named here only by these strings, so renaming a model member
			// does not update them.
			_bindings.add(new Binding(_deviceInfoSetup, "SerialNumber", serialNumber, "Text", BindingMode.OneWay, null));
			_bindings.add(new Binding(_deviceInfoSetup, "DeviceID", deviceID, "Text", BindingMode.OneWay, null));
			_bindings.add(new Binding(_deviceInfoSetup, "HardwareVersion", hardwareVersion, "Text", BindingMode.OneWay, null));
			_bindings.add(new Binding(_deviceInfoSetup, "FirmwareVersion", firmwareVersion, "Text", BindingMode.OneWay, null));
			_bindings.add(new Binding(_deviceInfoSetup, "BatteryLevelString", batteryLevelString, "Text", BindingMode.OneWay, null));
			_bindings.add(new Binding(_deviceInfoSetup, "BatteryStatusString", batteryStatusString, "Text", BindingMode.OneWay, null));
		}
	}
}
