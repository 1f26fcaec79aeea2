/*
 * Builds a modal wait dialog from the dialogfragment_generic_wait layout and exposes its
 * progressText view through getStatus, so callers can set the status text. The dialog ignores the
 * back key and outside touches. It sits near the bottom of the screen with the soft keyboard kept
 * hidden.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;

public class DialogWait extends MessageBox
{
	private TextView _status;
	
	public DialogWait()
	{
		super();
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		android.content.Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog); 

		AlertDialog.Builder alert = new AlertDialog.Builder(contextThemeWrapper);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate( 
				R.layout.dialogfragment_generic_wait , 
				(ViewGroup) getActivity().findViewById(android.R.id.content), 
				false 
		);
		
		_status = (TextView)layout.findViewById(R.id.progressText);

		alert.setView(layout);
		alert.setCancelable(false);
		
		Dialog dialog = alert.create();
		// Cancelable is turned off on both the builder and the created dialog, and together with
		// the outside-touch setting and the key listener below, neither the back key nor a touch
		// outside closes it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setOnKeyListener(
			new DialogInterface.OnKeyListener() 
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					// Swallow the back key so the dialog stays open
				    return (keyCode == KeyEvent.KEYCODE_BACK);
				}
			}
		);

		android.view.Window window = dialog.getWindow();
	    // A fresh LayoutParams replaces the window's attributes instead of editing them; with
	    // bottom gravity, y = 128 lifts the dialog 128 pixels above the bottom edge.
	    WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
	    wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	    wlp.y = 128;
	    window.setAttributes(wlp);

		return dialog;
	}
	
	/**
	 * Returns null until onCreateDialog has inflated the layout.
	 */
	public TextView getStatus()
	{
		return _status;
	}
}
