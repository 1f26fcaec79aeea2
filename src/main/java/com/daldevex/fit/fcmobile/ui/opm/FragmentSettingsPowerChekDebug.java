/*
 * Debug panel for a PowerChekDebugSetup model. Two toggle buttons mirror IsAutoPowerOffDisabled
 * and IsBluetoothEnabled through one-way bindings, and each click runs a command obtained from the
 * model. onStart creates the bindings and sets the toggles' initial states, and onStop disposes
 * and clears them. The four plain buttons run separate enable and disable commands, but only while
 * a model is present.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.widget.Button;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableToggleButton;
import com.daldevex.fit.fcmobile.application.opm.PowerChekDebugSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_pck_debug)
public class FragmentSettingsPowerChekDebug extends UserControl
{
	@ViewById
	ObservableToggleButton autoPowerOffButton, bluetoothButton;

	@ViewById
	Button enableAutoPowerOff3, disableAutoPowerOff3, enableBluetooth3, disableBluetooth3;
	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

	private PowerChekDebugSetup _debugSetup;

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

		_debugSetup = (PowerChekDebugSetup) getModel();
		if (_debugSetup != null)
		{
			_bindings.add(new Binding(_debugSetup, "IsAutoPowerOffDisabled", autoPowerOffButton, "IsChecked", BindingMode.OneWay, null));
			_bindings.add(new Binding(_debugSetup, "IsBluetoothEnabled", bluetoothButton, "IsChecked", BindingMode.OneWay, null));

			// The starting states are the model's, set right after binding. Later model property
			// changes reach IsChecked through the bindings above.
			autoPowerOffButton.setIsVisible(true);
			autoPowerOffButton.setIsEnabled(true);
			autoPowerOffButton.setIsChecked(_debugSetup.getIsAutoPowerOffDisabled());

			bluetoothButton.setIsVisible(true);
			bluetoothButton.setIsEnabled(true);
			bluetoothButton.setIsChecked(_debugSetup.getIsBluetoothEnabled());
		}
	}

	@Click
	void autoPowerOffButton()
	{
		// A click runs the model's toggle command instead of setting the value. The toggle's
		// checked state changes only through the one-way binding, when the model raises the
		// property change.
		_debugSetup.getToggleAutoPowerOff().Execute();
	}

	@Click
	void bluetoothButton()
	{
		_debugSetup.getToggleBluetooth().Execute();
	}

	@Click
	void enableAutoPowerOff3()
	{
		// _debugSetup is null when getModel() returned null in onStart, and in that case these
		// handlers do nothing.
		if (_debugSetup != null)
		{
			_debugSetup.getEnableAutoPowerOff3().Execute();
		}
	}

	@Click
	void disableAutoPowerOff3()
	{
		if (_debugSetup != null)
		{
			_debugSetup.getDisableAutoPowerOff3().Execute();
		}
	}

	@Click
	void enableBluetooth3()
	{
		if (_debugSetup != null)
		{
			_debugSetup.getEnableBluetooth3().Execute();
		}
	}

	@Click
	void disableBluetooth3()
	{
		if (_debugSetup != null)
		{
			_debugSetup.getDisableBluetooth3().Execute();
		}
	}
}
