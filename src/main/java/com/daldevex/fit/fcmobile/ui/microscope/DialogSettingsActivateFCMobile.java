/*
 * Shows a dialog for entering an unlock code to activate the licence. The caller puts a
 * Dependencies object holding a MicLicensingSetup under the "DEPENDENCIES" argument key;
 * onCreateDialog reads it, builds an AlertDialog around an inflated layout with a text field, and
 * pressing OK passes that field's text to setIsFCMobileEnabled, while Cancel only closes the
 * dialog.
 */
package com.daldevex.fit.fcmobile.ui.microscope;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.fcmobile.application.inspection.MicLicensingSetup;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;

public class DialogSettingsActivateFCMobile extends MessageBox
{
   /**
    * Assigned in onCreateDialog and read later by the OK handler, so the handler sees whatever was
    * typed at the moment of the tap.
    */
   private ObservableEditText unlockCode;

   /**
    * Carries the model through the fragment's argument bundle; since _model is transient, a copy
    * rebuilt by Java serialization has _model set to null.
    */
   public static class Dependencies extends DependenciesBase
   {
		private static final long serialVersionUID = 1603926814631349489L;
		
		public transient MicLicensingSetup _model;

      public Dependencies(MicLicensingSetup model)
      {
         _model = model;
      }
   }
   
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Wrapping the activity in the Holo dialog theme styles the dialog independently of the
		// activity's own theme.
		Context c = new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Dialog);

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setIcon(R.drawable.ic_lock);
		builder.setTitle(FCMobileApp.getLocalized("Activate FiberChekMOBILE License"));

		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		// Passing the activity's content view as parent lets layout parameters be resolved, while
		// false keeps the body detached until builder.setView adds it to the dialog.
		View body = inflater.inflate(
				R.layout.dialogfragment_activate_license,
				(ViewGroup) getActivity().findViewById(android.R.id.content), false);
		   
	   unlockCode = (ObservableEditText)body.findViewById(R.id.unlockCode);
   

 		builder.setView(body);

 		// Throws NullPointerException if no arguments were set and ClassCastException if the key
 		// holds another type, so callers must supply a Dependencies before the dialog is shown.
 		final MicLicensingSetup _setup = ((Dependencies) getArguments().get("DEPENDENCIES"))._model;
 		
		
		builder.setPositiveButton(FCMobileApp.getLocalized(R.string.OK),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// AlertDialog closes itself after a button click, so no dismiss is needed
						// here.
						_setup.setIsFCMobileEnabled(unlockCode.getTextString());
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
