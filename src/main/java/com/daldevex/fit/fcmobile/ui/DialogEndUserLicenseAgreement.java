/*
 * Shows the bundled license agreement page in a WebView with Accept and Cancel buttons, and
 * records the answer in the IEULA setting resolved at injection. Accept stores true and dismisses
 * the dialog. Cancel stores false and brings up the warning notice, whose OK button shows this
 * dialog again. Back, cancel and outside taps are all blocked, so the buttons are the only way
 * out.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.application.settings.IEULA;

import org.picocontainer.annotations.Inject;

public class DialogEndUserLicenseAgreement extends MessageBox
{
    private IUnityContainer _container;
    private IEULA           _eula;

    @Inject
    public void inject(IUnityContainer container)
    {
        _container = container;
        // The setting is resolved once, at injection, so inject() must run before either button
        // can be pressed.
        _eula = _container.Resolve(IEULA.class);
    }

    private void showWarningDialog()
    {
        // Looks the warning up by tag, so declining again while a warning is open does not add a
        // second one.
        DialogEULAWarning dialog = (DialogEULAWarning) getActivity().getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA_WARNING");
        if (dialog == null)
        {
            DialogEULAWarning eula = _container.Resolve(DialogEULAWarning.class);
            eula.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
            eula.show(getActivity().getFragmentManager(), "FIBERCHEKMOBILE_EULA_WARNING");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

        // Set properties
        builder.setTitle("FiberChekMOBILE End User License Agreement");
        builder.setIcon(R.drawable.ic_checkmark);
        builder.setPositiveButton("Accept", new Dialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Stores the acceptance before the dialog is dismissed.
                _eula.setHasAcceptedEULA(true);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new Dialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Stores the refusal explicitly and shows the warning. AlertDialog buttons dismiss
                // their dialog on their own, so the agreement closes while the warning is up.
                _eula.setHasAcceptedEULA(false);
                showWarningDialog();
            }
        });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View eula = inflater.inflate(R.layout.dialogfragment_webview, (ViewGroup) getActivity().findViewById(android.R.id.content), false);

        WebView wv = (WebView) eula.findViewById(R.id.webview);
        // Loads the agreement from the app's bundled assets instead of the network.
        wv.loadUrl("file:///android_asset/EndUserLicenseAgreement.htm");

        // Set the view
        builder.setView(eula);

        Dialog dialog = builder.create();
        // The dialog cannot be cancelled or closed by an outside tap, so no answer can be skipped
        // that way.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface view, int keycode, KeyEvent event)
            {
                // Consumes back so the agreement cannot be dismissed without pressing a button.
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
