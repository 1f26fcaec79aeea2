/*
 * Edits an OPMGeneralSetup model through a threshold field and a single-choice list of stored
 * wavelengths with add, edit and delete buttons. onStart takes the model from getModel(), fills
 * the list through an ObservableArrayAdapter, and binds visibility, threshold text and button
 * enablement. It also subscribes to PropertyChanged so the list selection follows
 * SelectedWavelength; onStop disposes the bindings and removes that handler. List clicks write
 * SelectedWavelength back to the model, so selection flows through the model in both directions.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.app.DialogFragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.IMultiConverter;
import com.daldevex.fit.applications.binding.MultiBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.dotnet.CollectionBinder;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.opm.OPMGeneralSetup;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_opm_general)
public class FragmentSettingsOPMGeneral extends UserControl
{

	private final ILogger _logger = FCMLog.getLogger(this);
	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();

	@ViewById
	ObservableTextView lblThreshold;

	@ViewById
	ObservableEditText threshold;

	@ViewById
	ListView wavelengths;

	@ViewById
	ObservableButton addWavelength, deleteWavelength, editWavelength;

	private OPMGeneralSetup _opmGeneralSetup;
	private CollectionBinder<Integer> wavelengthsBinder;
	/**
	 * Listener added to the model's PropertyChanged in onStart. It is kept so onStop can remove
	 * the same instance.
	 */
	private IPropertyChangedEventHandler _selectionHandler;

	@Override
	public void onStop()
	{
		_logger.Debug("onStop");
		for (IBinding binding : _bindings)
		{
			binding.Dispose();
		}
		_bindings.clear();
		// Both checks are needed because onStart sets neither the model nor the handler when
		// getModel() returns null.
		if (_opmGeneralSetup != null && _selectionHandler != null)
		{
			_opmGeneralSetup.PropertyChanged().RemoveHandler(_selectionHandler);
		}
		_selectionHandler = null;
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		_logger.Debug("onStart");
		_opmGeneralSetup = (OPMGeneralSetup) getModel();
		if (_opmGeneralSetup != null)
		{
			// The adapter is built over the model's stored-wavelengths list, and its data-set
			// observer resizes the ListView to fit after each change.
			ObservableArrayAdapter<Integer> wavelengthsAdapter = new ObservableArrayAdapter<Integer>(getActivity(), R.layout.simple_list_item_activated_checked,
					_opmGeneralSetup.getStoredWavelengths());
			wavelengthsAdapter.registerDataSetObserver(new DataSetObserver()
			{
				@Override
				public void onChanged()
				{
					super.onChanged();
					FCWindowManager.resizeListView(wavelengths, getActivity());
				}
			});
			_logger.Debug("Num items: " + wavelengthsAdapter.getCount());
			wavelengths.setAdapter(wavelengthsAdapter);

			FCWindowManager.resizeListView(wavelengths, getActivity());

			getActivity().registerForContextMenu(wavelengths);
			// Single choice mode makes setItemChecked in updateSelection mark one row at a time.
			wavelengths.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			wavelengths.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					wavelengths.setSelection(position);
					// A click writes the value at that position into SelectedWavelength. The
					// model's PropertyChanged for that name then reaches updateSelection through
					// _selectionHandler.
					_opmGeneralSetup.setSelectedWavelength(_opmGeneralSetup.getStoredWavelengths().get(position));
				}
			});

			_bindings.add(new Binding(_opmGeneralSetup, "IsThresholdSupported", lblThreshold, "IsVisible", BindingMode.OneWay, null));
			_bindings.add(new Binding(_opmGeneralSetup, "IsThresholdSupported", threshold, "IsVisible", BindingMode.OneWay, null));
			_bindings.add(new Binding(_opmGeneralSetup, "ThresholdInput", threshold, "TextString", null));

			// Delete is enabled only when more than one wavelength is stored and one is selected
			MultiBinding m = new MultiBinding(deleteWavelength, "IsEnabled", new IMultiConverter()
			{
				@Override
				public Object Convert(Object[] args)
				{
					// Receives the two sources in AddSource order: the stored count first, then
					// the selected wavelength. For example, a count of 3 with a selection of 850
					// gives true. A count of 1, a null selection, a selection of 0, or a wrong
					// number of arguments all give false.
					if (args == null)
						return false;

					if (args.length != 2)
						return false;

					if ((args[0] instanceof Integer) && (Integer) args[0] <= 1)
					{
						return false;
					}

					if (args[1] != null && args[1] instanceof Integer && (Integer) args[1] > 0)
					{
						return true;
					}

					return false;
				}

			});
			m.AddSource(_opmGeneralSetup, "StoredWavelengths.Count");
			m.AddSource(_opmGeneralSetup, "SelectedWavelength");
			// Bind is called only after both sources are added. The binding is kept in _bindings
			// so onStop disposes it with the others.
			m.Bind();
			_bindings.add(m);

			_bindings.add(new Binding(_opmGeneralSetup, "SelectedWavelength", editWavelength, "IsEnabled", BindingMode.OneWay, new IConverter()
			{
				@Override
				public Object Convert(Object source)
				{
					if (source == null)
						return false;

					// Edit is enabled only for a positive Integer selection, so a selection of 0
					// or null disables it.
					if (source instanceof Integer && ((int) source) > 0)
					{
						return true;
					}
					return false;
				}

				@Override
				public Object ConvertBack(Object dest)
				{
					return null;
				}
			}));
			_selectionHandler = new IPropertyChangedEventHandler()
			{
				@Override
				public void Invoke(Object sender, PropertyChangedEventArgs e)
				{
					// Other property names are ignored, so only selection changes move the list.
					if (e.getPropertyName().equals("SelectedWavelength"))
					{
						updateSelection();
					}
				}
			};
			_opmGeneralSetup.PropertyChanged().AddHandler(_selectionHandler);
			// Called once directly so the list shows the selection the model already holds at
			// start.
			updateSelection();
		}
	}

	private void updateSelection()
	{
		// A positive selection is located with indexOf in the stored list. For stored values [850,
		// 1300] and a selection of 1300, row 1 is scrolled to and checked. A selection of zero or
		// less takes the else branch.
		if (_opmGeneralSetup.getSelectedWavelength() > 0)
		{
			wavelengths.setSelection(_opmGeneralSetup.getStoredWavelengths().indexOf(_opmGeneralSetup.getSelectedWavelength()));
			wavelengths.setItemChecked(_opmGeneralSetup.getStoredWavelengths().indexOf(_opmGeneralSetup.getSelectedWavelength()), true);
		}
		else
		{
			wavelengths.setItemChecked(-1, true);
		}
	}

	@Click
	void deleteWavelength()
	{
		// Deletion goes through the model. The delete button is only enabled under the
		// MultiBinding rule set in onStart.
		_opmGeneralSetup.RemoveSelectedWavelength();
	}

	@Click
	void addWavelength()
	{
		DialogSettingsOPMAddWavelength dialog = new DialogSettingsOPMAddWavelength();
		Bundle args = new Bundle();
		DialogSettingsOPMAddWavelength.Dependencies dependencies = new DialogSettingsOPMAddWavelength.Dependencies(_opmGeneralSetup);
		// The dialog gets the model inside a Serializable Dependencies object under the
		// "DEPENDENCIES" key, and is shown with a Holo dialog theme under a fixed fragment tag.
		args.putSerializable("DEPENDENCIES", dependencies);
		dialog.setArguments(args);
		dialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		dialog.show(getActivity().getFragmentManager(), "ADDWAVELENGTH_DIALOG");
	}

	@Click
	void editWavelength()
	{
		DialogSettingsOPMEditWavelength dialog = new DialogSettingsOPMEditWavelength();
		Bundle args = new Bundle();

		// Same steps as addWavelength. The edit dialog receives the same model and uses the
		// "EDITWAVELENGTH_DIALOG" tag.
		DialogSettingsOPMEditWavelength.Dependencies dependencies = new DialogSettingsOPMEditWavelength.Dependencies(_opmGeneralSetup);
		args.putSerializable("DEPENDENCIES", dependencies);
		dialog.setArguments(args);
		dialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		dialog.show(getActivity().getFragmentManager(), "EDITWAVELENGTH_DIALOG");
	}
}
