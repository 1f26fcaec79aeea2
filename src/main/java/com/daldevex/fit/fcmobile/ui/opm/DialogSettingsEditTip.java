/*
 * Shows a dialog for editing one power-meter tip's name and insertion loss, prefilled from values
 * passed in through the fragment arguments. The OK handler checks both fields, builds a new
 * PowerChekTip and hands it to the setup's edit-tip command, while invalid input only raises a
 * toast. The dialog closes on every OK or Cancel click, whether the input was valid or not.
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

import java.util.Locale;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.fcmobile.application.opm.PowerChekTipSetup;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;
import com.daldevex.fit.usbpowermeter.PowerChekTip;

public class DialogSettingsEditTip extends MessageBox
{
	/**
	 * Kept as fields so the OK listener, which runs later, reads the edited text at click time.
	 */
	private ObservableEditText tipName;
	private ObservableEditText insertionLoss;
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setIcon(R.drawable.ic_wavelength);
        builder.setTitle("Edit Tip");
        // The caller must store a Dependencies instance under the "DEPENDENCIES" argument key; the
        // same entry is read three times, for the model, the name and the loss.
        final PowerChekTipSetup _powerChekTipSetup = ((Dependencies) getArguments().get("DEPENDENCIES"))._model;		
    	String currentTipName = ((Dependencies) getArguments().get("DEPENDENCIES"))._tipName;
    	Float currentInsertionLoss = ((Dependencies) getArguments().get("DEPENDENCIES"))._insertionLoss;
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        View view = inflater.inflate(R.layout.dialogfragment_edit_tip, (ViewGroup) getActivity().findViewById(android.R.id.content),false);
        tipName = (ObservableEditText)view.findViewById(R.id.tipName);
        insertionLoss = (ObservableEditText)view.findViewById(R.id.insertionLoss);
        tipName.setText(currentTipName);
        // Two decimals with a US locale, so 0.3 shows as "0.30" with a dot that Float.parseFloat
        // can read back on OK.
        insertionLoss.setText(String.format(Locale.US, "%.2f", currentInsertionLoss));
        builder.setView(view);
        // Add action buttons
        builder.setPositiveButton(FCMobileApp.getLocalized(R.string.OK), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       try
                       {
                    	   // Names of up to 12 characters pass: a length of 12 goes on, while 13
                    	   // shows the toast and nothing is saved.
                    	   if (tipName.length() < 13)
                    	   {
                    		   // Empty or non-numeric text throws here and lands in the catch
                    		   // below.
                    		   float insLoss = Float.parseFloat(insertionLoss.getTextString());
                    		   // Inclusive range: 99.99 is accepted, while 100 shows the toast and
                    		   // leaves the tip unchanged.
                    		   if (insLoss >= -99.99 && insLoss <= 99.99)
                    		   {
                    			   PowerChekTip editedTip = new PowerChekTip(tipName.getTextString(), insLoss);
                    			   _powerChekTipSetup.getEditTip().Execute(editedTip);
                    		   }
                    		   else
                    		   {
                    			   Toast.makeText(dialogContext,  FCMobileApp.getLocalized("Insertion Loss must be greater or equal to -99.99 and less than or equal to 99.99."), Toast.LENGTH_LONG).show();
                    		   }
                    	   }
                    	   else
                    	   {
                    		   Toast.makeText(dialogContext,  FCMobileApp.getLocalized("Tip name must be less than or equal to 12 characters."), Toast.LENGTH_LONG).show();
                    	   }
                       } catch (Exception e)
                       {
                    	   // Unparsable input: tell the user before the dialog closes
                    	   Toast.makeText(dialogContext,  FCMobileApp.getLocalized("Insertion Loss must be greater or equal to -99.99 and less than or equal to 99.99."), Toast.LENGTH_LONG).show();
                       }
                       finally
                       {
                           // Runs after success, a toast or an exception alike, so a rejected
                           // entry also closes the dialog and must be typed again.
                           dialog.dismiss();
                       }
                   }
               });
        builder.setNegativeButton(FCMobileApp.getLocalized(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
    
    /**
     * Carries the live model and the current tip values into the dialog; the fields are transient,
     * so default Java serialization skips them.
     */
    public static class Dependencies extends DependenciesBase
    {
		private static final long serialVersionUID = 8435154051180710046L;
		public transient PowerChekTipSetup _model;
    	public transient String _tipName;
    	public transient Float _insertionLoss;
    	public Dependencies(PowerChekTipSetup model, String tipName, Float insertionLoss)
    	{
    		_model = model;
    		_tipName = tipName;
    		_insertionLoss = insertionLoss;
    	}
    }
}
