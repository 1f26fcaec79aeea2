/*
 * Shows the bundled third-party notices page in a WebView inside a plain dialog that can be
 * cancelled.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.daldevex.fiberchekmobile.classic.R;

public class DialogOpenSourceLicenses extends MessageBox
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context dialogContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

        // Set properties
        builder.setTitle("Open Source Licenses");
        builder.setIcon(R.drawable.ic_checkmark);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The content view supplies layout parameters only; the view is given to the builder and
        // is not attached here.
        View eula = inflater.inflate(R.layout.dialogfragment_webview, (ViewGroup) getActivity().findViewById(android.R.id.content), false);

        WebView wv = (WebView) eula.findViewById(R.id.webview);
        // Reads the notices from the app's bundled assets.
        wv.loadUrl("file:///android_asset/ThirdPartyLegalNotices.htm");

        // Set the view
        builder.setView(eula);

        return builder.create();
    }
}
