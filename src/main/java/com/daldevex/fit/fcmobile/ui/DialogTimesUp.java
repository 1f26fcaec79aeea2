package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;

/**
 * Notice from the daily status check that the termination time has passed. OK is the only way to
 * close it.
 */
public class DialogTimesUp extends MessageBox
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

        // Set properties
        builder.setTitle(R.string.Dialog_Notice);
        builder.setIcon(R.drawable.ic_lock);
        builder.setMessage(R.string.TimesUpMessage);
        builder.setPositiveButton(R.string.OK, new Dialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        // Neither back nor an outside touch closes the notice.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
