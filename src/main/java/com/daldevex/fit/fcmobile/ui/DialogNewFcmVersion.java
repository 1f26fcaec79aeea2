/*
 * Builds a one-button notice dialog in the Holo dialog theme, with a fixed title, icon and
 * message; OK only dismisses it and changes no state.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;

/**
 * Notice from the daily status check that a newer version is available. MainWindow shows it once
 * per version.
 */
public class DialogNewFcmVersion extends MessageBox
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Wrapping the activity in the Holo dialog theme styles the built dialog with that theme
        // rather than the activity's own.
        Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

        // Set properties
        builder.setTitle(R.string.Dialog_Notice);
        builder.setIcon(R.drawable.ic_checkmark);
        builder.setMessage(R.string.NewFcmVersionMessage);
        builder.setPositiveButton(R.string.OK, new Dialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Nothing is recorded here, so any once-per-version rule has to be kept by the
                // caller.
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
