/*
 * Shows an error dialog for an unexpected exception and passes that exception and its thread to
 * ExceptionHandler.Crash. Both values arrive in the fragment arguments as a Dependencies object
 * under "DEPENDENCIES", and onCreateDialog and onStop each read them back from there. postCrash is
 * wired to onStop and to the dialog's dismiss and cancel listeners.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.ui.persistence.DependenciesBase;

public class DialogUnhandledException extends MessageBox
{
	/**
	 * Both fields are transient, so if this object is serialized they are not written and come
	 * back null.
	 */
	public static class Dependencies extends DependenciesBase
	{
		private static final long serialVersionUID = 1603926814631349489L;
		public transient Exception _exception;
		public transient Thread _thread;
		
		public Dependencies(Exception ex, Thread thread)
		{
			_exception = ex;
			_thread = thread;
		}
	}

	
	@Override
	public void onStop()
	{
		super.onStop();

		// A missing "DEPENDENCIES" entry makes this field access throw NullPointerException, and
		// an entry of another type throws ClassCastException.
		Exception exception = ((Dependencies)getArguments().get("DEPENDENCIES"))._exception;
		Thread thread = ((Dependencies)getArguments().get("DEPENDENCIES"))._thread;
		postCrash(thread, exception);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		android.content.Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog); 

		AlertDialog.Builder alert = new AlertDialog.Builder( contextThemeWrapper );
		alert.setIcon(R.drawable.ic_crash);
		alert.setTitle(R.string.Error);
		alert.setMessage(R.string.UnexpectedError2);
		
		
		// Declare as final we can access inside nested classes.
		final Exception exception = ((Dependencies)getArguments().get("DEPENDENCIES"))._exception;
		final Thread thread = ((Dependencies)getArguments().get("DEPENDENCIES"))._thread;

		alert.setNegativeButton(
			FCMobileApp.getLocalized(R.string.OK), 
			new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.dismiss();
	            }
	        }
		);
		
		Dialog dialog = alert.create();
		
		dialog.setOnDismissListener( 
				new DialogInterface.OnDismissListener() 
				{                
					@Override
		            public void onDismiss(DialogInterface dialog) 
		            {
						postCrash(thread, exception);
					} 
				}
			); 
		
		// Cancel gets its own listener that makes the same postCrash call as the dismiss listener,
		// so cancelling is covered as well as dismissing.
		dialog.setOnCancelListener(
			new DialogInterface.OnCancelListener() 
			{                
				@Override
			    public void onCancel(DialogInterface dialogInterface)
				{
					postCrash(thread, exception);
			    } 
			}
		); 

		return dialog;
	}
	
	private void postCrash(Thread thread, Exception exception)
	{
		ExceptionHandler.Crash(thread, exception);		
	}
}
