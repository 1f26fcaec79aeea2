package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.daldevex.fiberchekmobile.classic.R;

/**
 * Asks the user to turn off OS Bluetooth after MainWindow found a reachable paired device. Yes
 * switches the adapter off, No leaves it on.
 */
public class DialogBluetoothWarning extends MessageBox
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

        // Set properties
        builder.setTitle(R.string.Dialog_Confirm);
        builder.setIcon(R.drawable.menu_bluetooth);
        builder.setMessage(R.string.BluetoothWarningMessage);
        builder.setPositiveButton(R.string.Dialog_Yes, new Dialog.OnClickListener()
        {
            @SuppressWarnings("deprecation")
            public void onClick(DialogInterface dialog, int which)
            {
                // Switches Bluetooth off directly, as ActivityMain's pulse does. MainWindow shows
                // this dialog only when an adapter exists.
                BluetoothAdapter.getDefaultAdapter().disable();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.Dialog_No, new Dialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
