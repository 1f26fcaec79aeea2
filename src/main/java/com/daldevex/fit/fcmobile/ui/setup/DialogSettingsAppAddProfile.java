/*
 * Builds a dialog that shows the profiles setup's left items (inspection profiles) as
 * single-choice rows. Tapping a row makes it the left selection, runs the MoveRight command and
 * closes the dialog; Cancel only closes it. The ProfilesSetup arrives through the fragment
 * arguments under the key DEPENDENCIES.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.fcmobile.application.setup.ProfilesSetup;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;

public class DialogSettingsAppAddProfile  extends MessageBox
{
    public static class Dependencies extends DependenciesBase
    {
		private static final long serialVersionUID = 1603926814631349489L;
		/**
		 * Transient, so Java serialization skips it; the model is read back only from the
		 * Dependencies instance stored in the arguments.
		 */
		public transient ProfilesSetup _model;
		
        public Dependencies(ProfilesSetup model)
        {
        	_model = model;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
    	AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
    	
        builder.setIcon(R.drawable.ic_profile);
    	builder.setTitle(FCMobileApp.getLocalized(R.string.Profiles));
    	// Throws if the arguments are missing or do not hold a Dependencies under this key.
    	Dependencies depends = (Dependencies)getArguments().get("DEPENDENCIES");
        final ProfilesSetup _setup = depends._model;
        
    	ObservableArrayAdapter<InspectionProfile> _profilesAdapter = new ObservableArrayAdapter<InspectionProfile>(getActivity(), R.layout.list_item_single_choice, _setup.getLeftItems());
    	
    	// The row checked at start is the index of the current left selection; with no selection,
    	// indexOf returns -1 and no row is checked.
    	builder.setSingleChoiceItems(_profilesAdapter, _setup.getLeftItems().indexOf(_setup.getLeftSelectedItem()), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
            /// Select the item and execute the move right action.
    			_setup.setLeftSelectedItem(_setup.getLeftItems().get(which));
    			// Runs only after the selection above is stored, so the command sees the tapped
    			// profile; which indexes the same list the adapter displays.
    			_setup.getMoveRight().Execute();
    			dialog.dismiss();				
			}
		});
    	builder.setNegativeButton(FCMobileApp.getLocalized(R.string.Cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

    // Create the AlertDialog object and return it
    return builder.create();
    }
}
