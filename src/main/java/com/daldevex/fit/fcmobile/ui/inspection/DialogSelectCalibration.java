/*
 * Shows the injected selector's available calibrations as a single-choice list with the current
 * one checked, and applies a tap at once rather than through a confirm button. The selector must
 * be injected before onCreateDialog runs, because both the list and the click handler read it.
 * Tapping a different entry runs the selector's set-calibration command and then restarts video on
 * the microscope the selector reports afterwards. Tapping the checked entry, or Cancel, only
 * dismisses.
 */
package com.daldevex.fit.fcmobile.ui.inspection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;

import org.picocontainer.annotations.Inject;

public class DialogSelectCalibration extends MessageBox {

	/**
	 * Set only by inject, and read both while the dialog is built and later inside the click
	 * handler.
	 */
	private IMPCSelector _mpcSelector;
	
    @Inject
    public void inject(IMPCSelector mpcSelector) {
    	_mpcSelector = mpcSelector;
    }	
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
 	Context currentContext = new ContextThemeWrapper( getActivity(), 
    	  android.R.style.Theme_Holo_Dialog);    	
 	
        AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
        builder.setIcon(R.drawable.ic_calibration);
        builder.setTitle(FCMobileApp.getLocalized(R.string.TIP));

        final ReadOnlyObservableCollection<Calibration> calibrations = _mpcSelector.getAvailableCalibrations();
         
        // Labels are filled in collection order, so the clicked index `which` maps straight back
        // to calibrations.get(which).
        CharSequence[] singleChoiceItems = new CharSequence[calibrations.size()];
        for(int i = 0; i < calibrations.size(); ++i) {
        	singleChoiceItems[i] = calibrations.get(i).getName();
        }
        
        // The checked row is the index of the current selection; if that calibration is not in the
        // list, indexOf gives -1 and no row starts checked.
        builder.setSingleChoiceItems(singleChoiceItems, 
        							 calibrations.indexOf( _mpcSelector.getSelectedCalibration() ),
        							 new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// The selection is read again at click time; e.g. if the current calibration is at
            	// index 2 and the user taps row 2, no command runs and the dialog just closes.
            	if (calibrations.indexOf(_mpcSelector.getSelectedCalibration()) != which) {
            		// Execute first (which sets the selected calibration), then grab current microscope (so you get the updated microscope)
            		_mpcSelector.getSetSelectedCalibration().Execute( calibrations.get(which) );
            		
            		// Re-Start video
            		IMicroscope microscope = _mpcSelector.getSelectedMicroscope();
            		if (microscope != null) {
            			microscope.StartVideo();
            		}
            	}
            	// Reached on both branches, so any tap closes the list.
            	dialog.dismiss();
            }
        });
        // Cancel leaves the selected calibration untouched.
        builder.setNegativeButton(FCMobileApp.getLocalized(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


     return builder.create();
    }

    
}
