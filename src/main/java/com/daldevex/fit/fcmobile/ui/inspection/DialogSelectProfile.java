/*
 * Shows the selector's inspection profiles as a single-choice list with the current one checked,
 * and applies a tap at once. Before reading the list, onCreateDialog asks the selector to refresh
 * its profiles, so each newly built dialog lists what the selector holds at that moment. Tapping a
 * different profile runs the set-profile command and then restarts video on the microscope the
 * selector reports afterwards. Tapping the checked profile, or Cancel, only dismisses.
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
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;

import org.picocontainer.annotations.Inject;

public class DialogSelectProfile extends MessageBox {
	
	/**
	 * Set only by inject and needed before onCreateDialog, which reads it immediately.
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
        builder.setIcon(R.drawable.ic_profile);


 	    builder.setTitle(FCMobileApp.getLocalized(R.string.PROFILE));

 	   // Must run before getAvailableProfiles below, so the labels and indexes come from the
 	   // refreshed collection.
 	   _mpcSelector.RefreshProfiles();
 	   
        final ReadOnlyObservableCollection<InspectionProfile> profiles = _mpcSelector.getAvailableProfiles();
         
        // Labels use each profile's Name in collection order, keeping row index equal to
        // collection index.
        CharSequence[] singleChoiceItems = new CharSequence[profiles.size()];
        for(int i = 0; i < profiles.size(); ++i) {
        	singleChoiceItems[i] = profiles.get(i).Name;
        }
        
        // If the selected profile is absent from the refreshed list, indexOf returns -1 and no row
        // is checked.
        builder.setSingleChoiceItems(singleChoiceItems, 
        							 profiles.indexOf( _mpcSelector.getSelectedProfile() ),
        							 new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Compared against the selection as it stands when clicked; re-tapping the checked
            	// row runs nothing.
            	if (profiles.indexOf(_mpcSelector.getSelectedProfile()) != which) {
            		// Execute first (which sets the selected profile), then grab current microscope (so you get the updated microscope)
            		_mpcSelector.getSetSelectedProfile().Execute( profiles.get(which) );
            		
            		// Re-Start video
            		IMicroscope microscope = _mpcSelector.getSelectedMicroscope();
            		if (microscope != null) {
            			microscope.StartVideo();
            		}
            	}
            	dialog.dismiss();
            }
        });
        // Cancel only dismisses, so the selected profile stays as it was.
        builder.setNegativeButton(FCMobileApp.getLocalized(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

     return builder.create();
    }

    
}
