/*
 * Lets the user replace the selected wavelength with a typed value. On OK the text is parsed and
 * range-checked. A valid value removes the selected wavelength, adds the new one and selects it,
 * while bad input only shows a toast. The dialog closes after every OK click.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.fcmobile.application.opm.OPMGeneralSetup;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;

public class DialogSettingsOPMEditWavelength extends MessageBox
{
	/**
	 * A field so the OK listener reads the typed text at click time.
	 */
	private ObservableEditText wavelength;
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setIcon(R.drawable.ic_wavelength);
        builder.setTitle(FCMobileApp.getLocalized(R.string.Wavelength));
        // Requires a Dependencies instance under the "DEPENDENCIES" argument key.
        final OPMGeneralSetup _generalSetup = ((Dependencies) getArguments().get("DEPENDENCIES"))._model;
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        View view = inflater.inflate(R.layout.dialogfragment_edit_wavelength, (ViewGroup) getActivity().findViewById(android.R.id.content),false);
        this.wavelength = (ObservableEditText)view.findViewById(R.id.wavelength);
        builder.setView(view);
        // Add action buttons
        builder.setPositiveButton(FCMobileApp.getLocalized(R.string.OK), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       try
                       {
                    	   // Empty or non-numeric text, such as "13x0", throws here, so none of
                    	   // the changes below are made.
                    	   int newWavelength = Integer.parseInt(wavelength.getTextString());
                    	   Integer _newWavelength = newWavelength;
                    	   // Inclusive bounds: 780, 1310 and 1700 pass, while 700 or 1750 only
                    	   // show the toast.
                    	   if (newWavelength >= 780 && newWavelength <= 1700)
                    	   {
                    		   // Removal comes first, so the edited wavelength is replaced rather
                    		   // than kept next to the new one; the new value is then made the
                    		   // selected one.
                    		   _generalSetup.RemoveSelectedWavelength();
                    		   _generalSetup.AddWavelength(_newWavelength); //add new first
                    		   _generalSetup.setSelectedWavelength(_newWavelength);
                    	   }
                    	   else
                    	   {
                    		   Toast.makeText(dialogContext,  FCMobileApp.getLocalized("Wavelength must be greater or equal to 780 and less than or equal to 1700."), Toast.LENGTH_LONG).show();
                    	   }
                       } catch (Exception e)
                       {
                    	   // Unparsable input: the same range message is shown before the dialog closes
                    	   Toast.makeText(dialogContext,  FCMobileApp.getLocalized("Wavelength must be greater or equal to 780 and less than or equal to 1700."), Toast.LENGTH_LONG).show();
                       }
                       finally
                       {
                           // Reached on success, toast and exception alike.
                           dialog.dismiss();
                       }
                   }
               });
        // Cancel closes the dialog without touching the setup.
        builder.setNegativeButton(FCMobileApp.getLocalized(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Carries the live setup into the dialog; its transient field is skipped by default Java
     * serialization.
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
