/*
 * Shows a notice that the license agreement must be accepted, and the user cannot cancel it, tap
 * outside it or back out of it. Its OK button shows the agreement dialog, unless one is already
 * registered under its tag, and then dismisses the notice. Together with the agreement dialog,
 * whose decline button brings this notice up, this forms a loop that ends only when the user
 * accepts.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.unity.IUnityContainer;

import org.picocontainer.annotations.Inject;

public class DialogEULAWarning extends MessageBox
{
    /**
     * Injected by inject(); it is needed when OK is pressed, to resolve the agreement dialog.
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
        builder.setMessage("You must accept the license agreement before using FiberChekMOBILE.");
        builder.setPositiveButton(R.string.OK, new Dialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Checks the tag first, so only one agreement dialog is ever shown at a time.
                DialogEndUserLicenseAgreement dialog2 = (DialogEndUserLicenseAgreement) getActivity().getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA");
                if (dialog2 == null)
                {
                    DialogEndUserLicenseAgreement eula = _container.Resolve(DialogEndUserLicenseAgreement.class);
                    eula.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
                    eula.show(getActivity().getFragmentManager(), "FIBERCHEKMOBILE_EULA");
                }
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        // Both settings are needed: one blocks the cancel path and the other stops outside taps
        // from dismissing the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface view, int keycode, KeyEvent event)
            {
                // Returning true consumes the back key, so back cannot close the notice. Every
                // other key returns false and keeps its normal handling.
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
