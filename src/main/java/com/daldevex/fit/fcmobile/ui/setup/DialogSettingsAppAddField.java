/*
 * Builds a dialog that shows the field chooser's left items as single-choice rows. Tapping a row
 * makes it the chooser's left selection, runs the chooser's MoveRight command and closes the
 * dialog; Cancel only closes it. The ReportOptionsSetup model comes in through the fragment
 * arguments under the key DEPENDENCIES, where the caller puts it.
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
import com.daldevex.fit.fcmobile.application.setup.NamingPatternField;
import com.daldevex.fit.fcmobile.application.setup.ReportOptionsSetup;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;

public class DialogSettingsAppAddField extends MessageBox
{
    public static class Dependencies extends DependenciesBase
    {
		private static final long serialVersionUID = 1603926814631349489L;
		/**
		 * Transient, so Java serialization leaves it out; the dialog reads the model only from the
		 * Dependencies object it finds in its arguments.
		 */
		public transient ReportOptionsSetup _model;
		
        public Dependencies(ReportOptionsSetup model)
        {
        	_model = model;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setIcon(R.drawable.action_drawer);
    	builder.setTitle(FCMobileApp.getLocalized(R.string.ArchivingOptions));
    	// Needs arguments that hold a Dependencies under this key. Without them, getArguments()
    	// returns null or the cast fails, and dialog creation throws.
    	Dependencies depends = (Dependencies)getArguments().get("DEPENDENCIES");
    	final ReportOptionsSetup _setup = depends._model;
    	
    	ObservableArrayAdapter<NamingPatternField> _fieldsAdapter = new ObservableArrayAdapter<NamingPatternField>(getActivity(), R.layout.list_item_single_choice, _setup.getFieldChooser().getLeftItems());
    	
    	// The row checked at start is the index of the current left selection. indexOf gives -1
    	// when nothing is selected, and -1 leaves every row unchecked.
    	builder.setSingleChoiceItems(_fieldsAdapter, _setup.getFieldChooser().getLeftItems().indexOf(_setup.getFieldChooser().getLeftSelectedItem()) , new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped position in the same left item list the adapter shows. So
				// get(which) picks exactly the row the user saw, and the selection is set before
				// MoveRight runs.
				_setup.getFieldChooser().setLeftSelectedItem(_setup.getFieldChooser().getLeftItems().get(which));
				_setup.getFieldChooser().getMoveRight().Execute();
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
