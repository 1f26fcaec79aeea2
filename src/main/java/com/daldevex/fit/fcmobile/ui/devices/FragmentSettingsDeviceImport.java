/*
 * Settings panel that shows what data a device has available for import and lets the user import
 * or delete all of it. On start it casts the view model from getModel to IImportModel and binds
 * model properties to the widgets: availability flags drive section visibility, counts drive text,
 * the delete-after-import flag is bound two-way to a checkbox, and each command's CanExecute
 * drives its button's enabled state. On stop it disposes every binding and clears the list, so
 * each start/stop pair creates and releases its own set. The click handlers run the model's
 * commands.
 */
package com.daldevex.fit.fcmobile.ui.devices;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.fcmobile.application.devices.IImportModel;
import com.daldevex.fit.fcmobile.ui.UserControl;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_device_import)
public class FragmentSettingsDeviceImport extends UserControl
{

	/**
	 * Assigned by the subclass once the view exists; these fields are null before that and again
	 * after onDestroyView.
	 */
	@ViewById ObservableLinearLayout reportsAvailable;
	@ViewById ObservableLinearLayout groupsAvailable;
	@ViewById ObservableLinearLayout imagesAvailable;
	@ViewById ObservableLinearLayout opmAvailable;

	@ViewById ObservableTextView     reportItems;
	@ViewById ObservableTextView     groupedItems;
	@ViewById ObservableTextView     imageItems;
	@ViewById ObservableTextView     opmItems;
	@ViewById ObservableTextView     totalItems;

	@ViewById ObservableButton       importAll;
	@ViewById ObservableButton       deleteAll;
	@ViewById ObservableCheckBox     deleteAfterImport;

	private IImportModel _importModel;

	/**
	 * Every binding made in onStart, kept here so onStop can dispose of them.
	 */
	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

	public FragmentSettingsDeviceImport()
	{

	}

	@Override
	public void onStop()
	{
		// dispose of bound data sources
		for(IBinding b : _bindings)
		{
			b.Dispose();
		}
		// Clearing the list keeps the next onStart/onStop cycle from disposing these bindings a
		// second time.
		_bindings.clear();
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// set our view model
		_importModel = (IImportModel) getModel();
		// bind
		if(_importModel != null)
		{
			// When getModel returns null, no bindings are made and both click handlers do nothing,
			// since they also test _importModel for null.
			_bindings.add(new Binding(_importModel, "HasInspectionReports", reportsAvailable, "IsVisible", BindingMode.OneWay, null));
			_bindings.add(new Binding(_importModel, "HasConsolidatedReports", groupsAvailable, "IsVisible", BindingMode.OneWay, null));
			_bindings.add(new Binding(_importModel, "HasCapturedImages", imagesAvailable, "IsVisible", BindingMode.OneWay, null));
			_bindings.add(new Binding(_importModel, "HasOPMMeasurements", opmAvailable, "IsVisible", BindingMode.OneWay, null));

			// Turns counts into display text for the one-way bindings: 12 becomes "12", and
			// ConvertBack would parse "12" back to 12.
			IConverter IntToStr = new IConverter()
			{
				@Override
				public Object Convert(Object source)
				{
					return String.valueOf(source);
				}

				@Override
				public Object ConvertBack(Object dest)
				{
					return Integer.valueOf((String) dest);
				}
			};

			_bindings.add(new Binding(_importModel, "InspectionReportsCount", reportItems, "Text", BindingMode.OneWay, IntToStr));
			_bindings.add(new Binding(_importModel, "ConsolidatedReportsCount", groupedItems, "Text", BindingMode.OneWay, IntToStr));
			_bindings.add(new Binding(_importModel, "CapturedImagesCount", imageItems, "Text", BindingMode.OneWay, IntToStr));
			_bindings.add(new Binding(_importModel, "OPMMeasurementCount", opmItems, "Text", BindingMode.OneWay, IntToStr));
			_bindings.add(new Binding(_importModel, "AllCount", totalItems, "Text", BindingMode.OneWay, IntToStr));

			// Two-way, so ticking the checkbox writes DeleteAllDataAfterImport back to the model
			// as well as reflecting the model's value.
			_bindings.add(new Binding(_importModel, "DeleteAllDataAfterImport", deleteAfterImport, "IsChecked", BindingMode.TwoWay, null));

			// The dotted path reaches into the ImportAll command, so the button is enabled only
			// while that command can execute.
			_bindings.add(new Binding(_importModel, "ImportAll.CanExecute", importAll, "IsEnabled", BindingMode.OneWay, null));
			_bindings.add(new Binding(_importModel, "DeleteAll.CanExecute", deleteAll, "IsEnabled", BindingMode.OneWay, null));
		}
	}

	@Click
	void importAll()
	{
		// Guards against a click arriving when no model was supplied.
		if(_importModel != null)
		{
			_importModel.getImportAll().Execute();
		}
	}

	@Click
	void deleteAll()
	{
		if(_importModel != null)
		{
			_importModel.getDeleteAll().Execute();
		}
	}
}
