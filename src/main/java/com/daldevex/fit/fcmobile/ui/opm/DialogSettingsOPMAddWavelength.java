/*
 * Lists the setup's available wavelengths as single-choice items. Tapping one adds that wavelength
 * to the setup and closes the dialog at once, so there is no OK button, only Cancel.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.fcmobile.application.opm.OPMGeneralSetup;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;

public class DialogSettingsOPMAddWavelength extends MessageBox
{
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setIcon(R.drawable.ic_wavelength);
        builder.setTitle(FCMobileApp.getLocalized(R.string.Wavelength));
        
        final OPMGeneralSetup _generalSetup = ((Dependencies) getArguments().get("DEPENDENCIES"))._model;
        ObservableArrayAdapter<Integer>_wavelengthsAdapter;
        // The adapter shows the list returned by getAvailableWavelengths().
        _wavelengthsAdapter = new ObservableArrayAdapter<Integer>(getActivity(), R.layout.list_item_single_choice, _generalSetup.getAvailableWavelengths());
        
        
        // A checked index of -1 leaves no item preselected.
        builder.setSingleChoiceItems(_wavelengthsAdapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Re-reads the available list at click time and indexes it by the tapped row, so
            	// it relies on that list still being in the order the adapter shows.
            	_generalSetup.AddWavelength(_generalSetup.getAvailableWavelengths().get(which));
            	dialog.dismiss();
            }
        });
        // Add action buttons
        builder.setNegativeButton(FCMobileApp.getLocalized(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Passed through the arguments under "DEPENDENCIES"; the transient model is skipped by default
     * Java serialization.
     */
    public static class Dependencies extends DependenciesBase
    {
		private static final long serialVersionUID = -528680674570674993L;
		public transient OPMGeneralSetup _model;
    	public Dependencies(OPMGeneralSetup model)
    	{
    		_model = model;
    	}
    }
}
