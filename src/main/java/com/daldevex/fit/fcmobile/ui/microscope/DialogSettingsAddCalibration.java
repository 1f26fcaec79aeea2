/*
 * Lets the user pick a calibration from a CalibrationsSetup model. The caller stores a
 * Dependencies object under the "DEPENDENCIES" argument key; onCreateDialog shows getLeftItems()
 * as a single-choice list with the current left selection checked, and tapping a row sets it as
 * the left selection, executes the MoveRight command and closes the dialog, while Cancel closes it
 * with no change.
 */
package com.daldevex.fit.fcmobile.ui.microscope;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.fcmobile.application.inspection.CalibrationsSetup;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;

public class DialogSettingsAddCalibration extends MessageBox
{   
	/**
	 * Same pattern as the licence dialog: the model travels in the argument bundle as a transient
	 * field, so it is null in any copy rebuilt by Java serialization.
	 */
	public static class Dependencies extends DependenciesBase
	{
		private static final long serialVersionUID = 1603926814631349489L;
		public transient CalibrationsSetup _model;

      public Dependencies(CalibrationsSetup model)
      {
         _model = model;
      }
   }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Context c = new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Dialog);

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setIcon(R.drawable.ic_calibration);
		builder.setTitle(FCMobileApp.getLocalized(R.string.OpticalSettings));

 		final CalibrationsSetup _setup = ((Dependencies) getArguments().get("DEPENDENCIES"))._model;
 		
 		// The adapter wraps the same list that getLeftItems returns, so row positions match that
 		// list's indexes and which can index it directly.
 		ObservableArrayAdapter<Calibration> _calibrationsAdapter = 
				new ObservableArrayAdapter<Calibration>(
							getActivity(), R.layout.list_item_single_choice, _setup.getLeftItems());

 		
 		
		// indexOf returns -1 when the current selection is null or absent from the list, and -1
		// shows the list with no row checked.
		builder.setSingleChoiceItems(_calibrationsAdapter, 
				_setup.getLeftItems().indexOf(_setup.getLeftSelectedItem()),				
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The selection is set before MoveRight runs, so the command runs with the
						// tapped row selected; e.g. tapping the third row gives which = 2 and
						// selects getLeftItems().get(2).
						_setup.setLeftSelectedItem(_setup.getLeftItems().get(which));
						_setup.getMoveRight().Execute();
						// Tapping a single-choice row does not close an AlertDialog on its own, so
						// it is dismissed here.
						dialog.dismiss();
					}
				});


		builder.setNegativeButton(FCMobileApp.getLocalized(R.string.Cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

		return builder.create();
	}
   
}
