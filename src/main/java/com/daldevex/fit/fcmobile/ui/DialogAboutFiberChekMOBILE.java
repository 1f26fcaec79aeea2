package com.daldevex.fit.fcmobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.application.VersionInfo;
import com.daldevex.fit.fcmobile.ui.adapter.TextviewOverride;

import java.util.Calendar;
import java.util.Locale;

import org.picocontainer.annotations.Inject;

public class DialogAboutFiberChekMOBILE extends MessageBox
{
    /**
     * Set by the injector through inject(); it is used only when the licenses link is tapped.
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
        builder.setTitle(R.string.AboutFiberChekMOBILE);
        builder.setIcon(R.drawable.ic_checkmark);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The content view is passed only so the layout parameters resolve; false leaves the view
        // unattached so the dialog builder can own it.
        View about = inflater.inflate(R.layout.dialogfragment_about, (ViewGroup) getActivity().findViewById(android.R.id.content), false);

        TextView version = (TextView) about.findViewById(R.id.about_version);
        // The text left after this replacement is the format string for the version. The cast on
        // the next line expects getText() to return a String.
        TextviewOverride.replace(version, "ViaviFiberChekMOBILEVersion");
        String versionText = (String) version.getText();
        Object versionField = VersionInfo.Version;
        Object[] arguments = new Object[] { versionField };
        // Formats with Locale.US, so numbers in the version are not rendered with the device's
        // locale digits or separators.
        version.setText(String.format(Locale.US, versionText, arguments));

        Calendar now = Calendar.getInstance();
        TextView copyright = (TextView) about.findViewById(R.id.about_copyright);
        copyright.setText(((String) copyright.getText()).replace("{#}", String.valueOf(now.get(Calendar.YEAR))));

        TextView openSourceLicenses = (TextView) about.findViewById(R.id.view_licenses);
        openSourceLicenses.setClickable(true);
        openSourceLicenses.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Looks the dialog up by tag first, so repeated taps do not stack a second copy
                // over one that is already showing.
                DialogOpenSourceLicenses dialog = (DialogOpenSourceLicenses) getActivity().getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_LICENSES");
                if (dialog == null)
                {
                    DialogOpenSourceLicenses eula = _container.Resolve(DialogOpenSourceLicenses.class);
                    eula.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
                    eula.show(getActivity().getFragmentManager(), "FIBERCHEKMOBILE_LICENSES");
                }

            }
        });

        TextView contact = (TextView) about.findViewById(R.id.about_contact);
        // Appends a fixed contact address after the label text that comes from the layout.
        contact.setText(contact.getText() + " support@vendor.example");

        // Set the view
        builder.setView(about);

        return builder.create();
    }

}
