/*
 * Shows a notice that the app needs permission to write to external storage. The dialog closes
 * only through its OK button, because cancel, outside taps and the back key are all blocked. OK
 * only dismisses it and requests nothing.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.unity.IUnityContainer;

import org.picocontainer.annotations.Inject;

public class DialogPermitWriteExternalWarning extends MessageBox
{
    /**
     * Set by inject().
     */
    private IUnityContainer _container;

    @Inject
    public void inject(IUnityContainer container)
    {
        _container = container;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

        // Set properties
        builder.setTitle("Notice");
        builder.setIcon(R.drawable.ic_checkmark);
        // The message names the two kinds of data that are written to external storage.
        builder.setMessage("FiberChekMOBILE uses External Storage to save Inspection Reports and diagnostic information. You must permit writes to external storage to use FiberChekMOBILE.");
        builder.setPositiveButton(R.string.OK, new Dialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        // Keeps the notice on screen until OK is pressed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface view, int keycode, KeyEvent event)
            {
                // Swallows the back key. Other keys fall through with false.
                if (keycode == KeyEvent.KEYCODE_BACK)
                {
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }
}
