/*
 * Shows a notice that the current probe is not enabled for use. The dialog has no buttons and is
 * not cancelable, so the back key and outside touches do not close it.
 */
package com.daldevex.fit.fcmobile.ui.inspection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.ui.MessageBox;

public class DialogDisabled extends MessageBox
{
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Wraps the activity in the Holo dialog theme, as the other dialogs in this package do.
		Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_lock);
		builder.setTitle("Probe Disabled");
		builder.setMessage("This probe is not enabled for usage with FiberChekMOBILE.");
		builder.setCancelable(false);
		return builder.create();
	}
}
