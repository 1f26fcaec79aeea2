package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;

/**
 * Notice from the daily status check of the whole days left until the termination time that
 * MainWindow.checkObsolescence stores in FCMobileSettings/TerminationTime.
 */
public class DialogDaysLeft extends MessageBox
{
    private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

        // Truncated like the check that decided to show this dialog.
        long terminationTime = getActivity().getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE).getLong("TerminationTime", 0);
        int daysLeft = (int) Math.max(0, (terminationTime - System.currentTimeMillis()) / MS_PER_DAY);

        // Set properties
        builder.setTitle(R.string.Dialog_Notice);
        builder.setIcon(R.drawable.ic_checkmark);
        builder.setMessage(getResources().getQuantityString(R.plurals.DaysLeftMessage, daysLeft, daysLeft));
        builder.setPositiveButton(R.string.OK, new Dialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
