/*
 * Lets the user pick auto-off times for a PACU device, with one spinner for battery operation and
 * one for external power. onStart binds each spinner's Text two way to the matching model
 * property. It then sets each spinner's position from the model's AutoOffTime and attaches a
 * listener that writes the chosen position back as an AutoOffTime. onStop disposes the bindings
 * and clears the list.
 */
package com.daldevex.fit.fcmobile.ui.pacu;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.fcmobile.application.pacu.PacuDeviceSettingsSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.AutoOffTime;

import java.util.ArrayList;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_pacu_device_settings)
public class FragmentSettingsPacuDeviceSettings extends UserControl
{
	// Member data
	private PacuDeviceSettingsSetup _deviceSettingsSetup;
	private final ILogger _logger = FCMLog.getLogger(this);

	// Observable controls
	@ViewById
	Spinner autoOffOnBattery;

	@ViewById
	Spinner autoOffOnPower;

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

		// Clearing the list after disposal keeps a later onStart from stacking new bindings on
		// disposed ones.
		_bindings.clear();
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		_logger.Debug("onStart");

		_deviceSettingsSetup = (PacuDeviceSettingsSetup)getModel();

		if (_deviceSettingsSetup != null)
		{
			// Both spinners bind in TwoWay mode with no converter, alongside the selection
			// listeners set up below.
			_bindings.add(new Binding(_deviceSettingsSetup, "AutoOffOnBattery", autoOffOnBattery, "Text", 
					BindingMode.TwoWay, null));
			_bindings.add(new Binding(_deviceSettingsSetup, "AutoOffOnPower", autoOffOnPower, "Text", 
					BindingMode.TwoWay, null));
		}

		// This second null check ends onStart before the spinner setup, which reads from the model
		// and calls methods on it.
		if (_deviceSettingsSetup == null)
		{
			return;
		}
		
		// Selection changed event
		AutoOffTime autoOffTime = _deviceSettingsSetup.getAutoOffOnBattery();
		// Spinner position and AutoOffTime share one numbering. A value whose toInteger is 2
		// selects the item at index 2, and picking index 2 sends AutoOffTime.fromInteger(2) back.
		// The selection is set before the listener is attached, so the first position comes from
		// the model.
		autoOffOnBattery.setSelection(autoOffTime.toInteger());
		autoOffOnBattery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View item, int position, long id)
			{
				// Choosing an item stores the new battery auto-off time on the model at once. No
				// separate save step happens on this screen.
				_deviceSettingsSetup.setAutoOffOnBattery(AutoOffTime.fromInteger(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// no op
			}

		});
		
		// Selection changed event
		autoOffTime = _deviceSettingsSetup.getAutoOffOnPower();
		// The external power spinner uses the same position mapping, read from AutoOffOnPower.
		autoOffOnPower.setSelection(autoOffTime.toInteger());
		autoOffOnPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View item, int position, long id)
			{
				// Setting the position equal to the model's value means a callback for that first
				// selection writes the same AutoOffTime back.
				_deviceSettingsSetup.setAutoOffOnPower(AutoOffTime.fromInteger(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// no op
			}

		});
	}
}
