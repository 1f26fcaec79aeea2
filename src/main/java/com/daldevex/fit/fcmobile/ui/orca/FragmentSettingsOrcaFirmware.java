/*
 * Shows ORCA firmware details for the model that getModel returns, linking its properties to the
 * screen's widgets through bindings. onStart builds the bindings only when a model is present and
 * records each one in _bindings. onStop disposes every recorded binding and empties the list
 * before the superclass stop runs. The two version properties pass through converters that turn a
 * Version into text, while model, serial number and update availability bind with no converter.
 */
package com.daldevex.fit.fcmobile.ui.orca;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.fcmobile.application.orca.OrcaFirmwareSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Displays ORCA firmware information.
 * 
 */
@EFragment(R.layout.fragment_settings_orca_firmware)
public class FragmentSettingsOrcaFirmware extends UserControl
{
	// The model object
	private OrcaFirmwareSetup _firmwareSetup;
	private final ILogger _logger = FCMLog.getLogger(this);

	// Observable controls
	@ViewById
	ObservableTextView currentVersion;
	
	@ViewById
	ObservableTextView latestAvailableVersion;

	@ViewById
	ObservableTextView deviceModel;

	@ViewById
	ObservableTextView serialNumber;

	@ViewById
	ObservableButton updateFirmware;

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

		// Clearing after disposal keeps the list holding only live bindings, so the next onStart
		// adds a fresh set instead of stacking new ones on disposed ones.
		_bindings.clear();
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		_logger.Debug("onStart");

		// The model is cast to OrcaFirmwareSetup. When it is null, no bindings are made and the
		// button is left untouched.
		_firmwareSetup = (OrcaFirmwareSetup)getModel();

		if (_firmwareSetup != null)
		{
			_bindings.add(new Binding(_firmwareSetup, "CurrentFirmwareVersion", currentVersion, "Text",
					BindingMode.OneWay, new IConverter()
					{
						@Override
						public Object Convert(Object source)
						{
							// Convert expects a Version from the model and returns its string form
							// for the Text property. ConvertBack goes the other way by building a
							// Version from a string.
							return ((Version) source).toString();
						}

						@Override
						public Object ConvertBack(Object dest)
						{
							return new Version((String)dest);
						}
					}));

			_bindings.add(new Binding(_firmwareSetup, "LatestAvailableVersion", latestAvailableVersion, "Text",
					BindingMode.OneWay, new IConverter()
					{
						@Override
						public Object Convert(Object source)
						{
							return ((Version) source).toString();
						}

						@Override
						public Object ConvertBack(Object dest)
						{
							return new Version((String)dest);
						}
					}));

			// The update button's visibility follows IsUpdateAvailable directly, with no
			// converter.
			_bindings.add(new Binding(_firmwareSetup, "IsUpdateAvailable", updateFirmware, "IsVisible", BindingMode.OneWay, null));
			_bindings.add(new Binding(_firmwareSetup, "Model", deviceModel, "Text", BindingMode.OneWay, null));
			_bindings.add(new Binding(_firmwareSetup, "SerialNumber", serialNumber, "Text", BindingMode.OneWay, null));
			
			// Whatever IsUpdateAvailable makes visible stays disabled, so the button cannot be
			// pressed from this screen.
			updateFirmware.setIsEnabled(false);
		}
	}
}
